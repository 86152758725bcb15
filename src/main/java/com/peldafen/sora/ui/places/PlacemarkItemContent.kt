/*
 * Renders one placemark row by index. It binds the select and open-detail callbacks to that
 * placemark, then hands them to PlaceRow with the settings, coordinate format and optional point.
 */
package com.peldafen.sora.ui.places

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.geo.CoordFormat
import com.peldafen.sora.core.places.PlacemarkEntity

internal class PlacemarkItemContent(
    private val items: List<PlacemarkEntity>,
    private val settings: Settings,
    private val format: CoordFormat,
    private val point: GeoPoint?,
    private val onSelect: (PlacemarkEntity) -> Unit,
    private val onOpenDetail: (Long) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        // Each action is keyed on its callback and the placemark, so PlaceRow gets the same
        // instance across recompositions until either of them changes.
        val onSelectItem = remember(onSelect, p) { PlaceSelectAction(onSelect, p) }
        val onOpenDetailItem = remember(onOpenDetail, p) { OpenPlaceDetailAction(onOpenDetail, p) }
        PlaceRow(p, settings, format, point, onSelectItem, onOpenDetailItem)
    }
}
