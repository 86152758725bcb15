package com.peldafen.sora.ui.places

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.geo.CoordFormat
import com.peldafen.sora.core.geo.Coordinates
import com.peldafen.sora.core.places.PlaceStatsCalculator
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.points

/**
 * One place in the places list: colour dot, name, and a line with its kind and either its
 * position (waypoints) or its length, plus the distance from [point] when that is known.
 * Tapping the row selects the place; "Details" opens its page.
 */
@Composable
internal fun PlaceRow(
    p: PlacemarkEntity,
    settings: Settings,
    format: CoordFormat,
    point: GeoPoint?,
    onSelect: () -> Unit,
    onOpenDetail: () -> Unit,
) {
    val pts = p.points
    val geo = pts.map { it.geo }
    val what = when (p.placeType) {
        PlaceType.WAYPOINT -> geo.firstOrNull()?.let { Coordinates.format(it, format) }
        PlaceType.AREA -> if (geo.size >= 3) "%.2f ha".format(PlaceStatsCalculator.area(geo) / 10_000) else null
        else -> Units.distance(PlaceStatsCalculator.pathLength(geo, closed = false), settings.units)
    }
    // Distance to the nearest vertex, so a long route shows how far its closest part is.
    val away = point?.let { me -> geo.minOfOrNull { GeoMath.distanceM(me, it) } }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(14.dp).clip(CircleShape).background(parseColor(p.color)))
        Column(Modifier.weight(1f)) {
            Text(p.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            Text(
                listOfNotNull(p.placeType.label, what, away?.let { "${Units.distance(it, settings.units)} away" })
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        TextButton(onClick = onOpenDetail, content = PlacesSheetSingletons.detailsButton)
    }
}

/** A stored "#RRGGBB" / "#AARRGGBB" colour; grey when it doesn't parse. */
internal fun parseColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color.Gray)
