package com.peldafen.sora.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.geo.CoordFormat
import com.peldafen.sora.core.geo.Coordinates
import com.peldafen.sora.core.sensors.GnssHealthData
import com.peldafen.sora.core.sensors.PositionData

// Scrollable content of the GNSS dialog: fix summary, sensor readings, sky plot and satellite list.
@Composable
private fun GnssSummary(
    positionState: State<PositionData?>,
    healthState: State<GnssHealthData>,
    settings: Settings,
    onClose: () -> Unit,
) {
    val pos = positionState.value
    val health by healthState
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("GPS & sensors", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClose) {
                Icon(Icons.Default.Close, "Close")
            }
        }

        // Turns the enum name into display text, e.g. A_B becomes "a b".
        val quality = health.quality.name.lowercase().replace('_', ' ')
        // A zero or negative average is treated as no signal data, so the dB-Hz suffix is dropped
        // rather than shown as "0 dB-Hz".
        val snr = if (health.averageSnrDbHz > 0) " · %.0f dB-Hz avg".format(health.averageSnrDbHz) else ""
        Text(
            "${health.satellitesUsedInFix} used / ${health.satellitesInView} in view · $quality$snr",
            fontWeight = FontWeight.SemiBold,
        )

        // A position without a fix is treated like no position, so stale coordinates are never
        // shown.
        if (pos == null || !pos.hasFix) {
            Text(
                "Waiting for a fix — go outside with a clear view of the sky.",
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            val p = pos
            Text(Coordinates.format(GeoPoint(p.latitude, p.longitude), CoordFormat.of(settings.coordFormat)))
            // listOfNotNull drops whichever accuracy figures the fix lacks. Altitude and speed
            // always appear.
            val detail = listOfNotNull(
                p.accuracyM?.let { "±${Units.distance(it.toDouble(), settings.units)} horizontal" },
                p.verticalAccuracyM?.let { "±${Units.distance(it.toDouble(), settings.units)} vertical" },
                "${Units.altitudeFromMeters(p.altitudeMslMeters, settings.units)} MSL",
                Units.speedFromMps(p.groundSpeedMps.toDouble(), settings.units),
            ).joinToString(" · ")
            Text(detail, style = MaterialTheme.typography.bodySmall)
        }

        SensorsBoard(settings, pos)

        Text("Satellites", style = MaterialTheme.typography.titleMedium)

        // A fixed height is needed because the scrolling column gives children unbounded height.
        SkyPlot(health.satellites, Modifier.fillMaxWidth().height(300.dp))

        // Constellation legend with colour swatches + counts
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // LinkedHashMap keeps the legend in CONSTELLATION_COLORS order and lists only
            // constellations currently in view. A constellation missing from the colour map never
            // gets a legend entry, though its bars still draw in gray.
            val present = LinkedHashMap<String, Color>()
            for ((k, v) in CONSTELLATION_COLORS) {
                if (health.satellites.any { it.constellation == k }) present[k] = v
            }
            present.forEach { (label, color) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).background(color))
                    Text(" $label ${health.satellites.count { it.constellation == label }}", style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        // Per-satellite C/N₀ bars
        health.satellites.sortedByDescending { it.cn0DbHz }.forEach { sat ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${sat.constellation} ${sat.svid}",
                    modifier = Modifier.width(110.dp),
                    fontWeight = if (sat.usedInFix) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodySmall,
                )
                Box(Modifier.weight(1f).height(10.dp), contentAlignment = Alignment.TopStart) {
                    // Bar length scales C/N₀ against 50 dB-Hz, so 25 dB-Hz fills half the track
                    // and anything at or above 50 fills it. The 0.02 floor keeps a visible sliver
                    // for satellites reporting 0.
                    val frac = (sat.cn0DbHz / 50f).coerceIn(0.02f, 1f)
                    // Satellites not used in the fix keep their constellation colour but are
                    // dimmed to 40% alpha.
                    val alpha = if (sat.usedInFix) 1f else 0.4f
                    val base = CONSTELLATION_COLORS[sat.constellation] ?: Color.Gray
                    Box(Modifier.fillMaxWidth(frac).height(10.dp).background(base.copy(alpha = alpha)))
                }
                Text(" %.0f".format(sat.cn0DbHz), modifier = Modifier.width(36.dp), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
