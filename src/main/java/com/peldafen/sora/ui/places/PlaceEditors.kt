package com.peldafen.sora.ui.places

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.geo.CoordFormat
import com.peldafen.sora.core.geo.Coordinates
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.points
import com.peldafen.sora.util.CrashGuard
import kotlinx.coroutines.launch
import com.peldafen.sora.ui.places.movePoint as moveVertex

/** Radii offered for a waypoint's proximity alert, in metres. */
private val ALERT_RADII_M = listOf(50.0, 100.0, 250.0, 500.0)

/**
 * A waypoint's proximity alert: off, or one of [ALERT_RADII_M]. The recorder service says
 * "Near …" while navigating within that radius of it.
 */
@Composable
internal fun AlertRadiusSetting(p: PlacemarkEntity, vm: PlacesViewModel, settings: Settings) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Proximity alert", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = p.alertRadiusM == null, onClick = { vm.update(p.copy(alertRadiusM = null)) },
                label = { Text("Off") })
            ALERT_RADII_M.forEach { r ->
                FilterChip(selected = p.alertRadiusM == r, onClick = { vm.update(p.copy(alertRadiusM = r)) },
                    label = { Text(Units.distance(r, settings.units)) })
            }
        }
    }
}

/**
 * The vertices of a route or area, folded behind "Edit points": tapping one asks for its new
 * coordinates (any form the search understands) and moves it there.
 */
@Composable
internal fun PointsEditor(p: PlacemarkEntity, vm: PlacesViewModel, settings: Settings) {
    var open by rememberSaveable(p.id) { mutableStateOf(false) }
    var moving by rememberSaveable(p.id) { mutableStateOf<Int?>(null) }
    val format = CoordFormat.of(settings.coordFormat)
    val pts = p.points
    TextButton(onClick = { open = !open }) { Text("Edit points (${pts.size})") }
    if (open) pts.forEachIndexed { i, pt ->
        Text(
            "${i + 1} · ${Coordinates.format(pt.geo, format)}",
            Modifier.fillMaxWidth().clickable { moving = i }.padding(vertical = 6.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    moving?.let { i ->
        NameDialog("Move point ${i + 1}", pts.getOrNull(i)?.let { Coordinates.format(it.geo, format) }.orEmpty(),
            onDismiss = { moving = null },
            onSave = { text ->
                val to = Coordinates.parse(text)
                // Typed coordinates go through MovePoint.kt, which looks the elevation up again at the new spot.
                if (to != null) vm.viewModelScope.launch(CrashGuard.handler) { vm.moveVertex(p, i, to) } else vm.message.value = "Couldn't read “$text” as coordinates"
                moving = null
            },
            confirm = "Move", label = "Coordinates")
    }
}
