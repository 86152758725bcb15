/*
 * Binds one placemark to a selection callback as a no-argument action.
 */
package com.peldafen.sora.ui.places

import com.peldafen.sora.core.places.PlacemarkEntity

internal class PlaceSelectAction(
    private val onSelect: (PlacemarkEntity) -> Unit,
    private val p: PlacemarkEntity,
) : () -> Unit {
    override fun invoke() = onSelect(p)
}
