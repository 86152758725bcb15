/*
 * Renders one row of a lazy list of search results: a bold name above a small line of metadata,
 * with the whole row clickable to pick that result. Content takes an index into the held list. The
 * click action is remembered, so the same PickResultAction is reused across recompositions until
 * the callback or the result changes.
 */
package com.peldafen.sora.ui.map

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.geo.SearchResult

internal class SearchResultItem(
    private val items: List<SearchResult>,
    private val onPick: (SearchResult) -> Unit,
    private val near: GeoPoint?,
    private val settings: Settings,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items; an index out of range throws.
        val result = items[index]
        val onClick = remember(onPick, result) { PickResultAction(onPick, result) }
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(result.name, fontWeight = FontWeight.SemiBold)
            // Distance is only shown when a reference point is known
            val distance = near?.let { "${Units.distance(GeoMath.distanceM(it, result.point), settings.units)} away" }
            // Null or blank parts are dropped, so a result with only a source shows just that text
            // with no separators.
            val meta = listOf(result.detail, distance, result.source).filterNot { it.isNullOrBlank() }.joinToString(" · ")
            Text(meta, maxLines = 2, style = MaterialTheme.typography.bodySmall)
        }
    }
}
