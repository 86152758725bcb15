package com.peldafen.sora.ui.map

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.peldafen.sora.core.sensors.GnssHealthData
import kotlin.math.cos
import kotlin.math.sin

// Draws the sky plot: the elevation rings, the cardinal axes and one marker per
// satellite, coloured by constellation, and describes the plot for accessibility.
@Composable
private fun SkyPlot(
    sats: List<GnssHealthData.SatelliteInfo>,
    modifier: Modifier
) {
    val outlineColor = MaterialTheme.colorScheme.outline

    Canvas(modifier = modifier.semantics {
        contentDescription = "Sky plot of ${sats.size} satellites"
    }) {
        val radius = size.minDimension / 2f - 8f
        val cx = size.width / 2f
        val cy = size.height / 2f
        val center = Offset(cx, cy)

        // Elevation rings (0°, 30°, 60°)
        for (ratio in listOf(1f, 2f / 3f, 1f / 3f)) {
            drawCircle(outlineColor, radius * ratio, center, style = Stroke(width = 1.5f))
        }
        // Cardinal axes
        drawLine(outlineColor, Offset(cx, cy - radius), Offset(cx, cy + radius), strokeWidth = 1f)
        drawLine(outlineColor, Offset(cx - radius, cy), Offset(cx + radius, cy), strokeWidth = 1f)

        sats.forEach { sat ->
            val elev = sat.elevationDeg.coerceIn(0f, 90f)
            // Zenith maps to the centre and the horizon to the outer ring, so an elevation of 30°
            // gives r = 60 × radius / 90, two thirds of the radius, on the 30° ring.
            val r = (90f - elev) * radius / 90f
            val theta = Math.toRadians(sat.azimuthDeg.toDouble())
            val x = cx + sin(theta).toFloat() * r
            // Azimuth 0 points up and 90 points right; y is subtracted because canvas y grows
            // downward.
            val y = cy - r * cos(theta).toFloat()
            val color = CONSTELLATION_COLORS[sat.constellation] ?: Color.Gray
            // Filled markers mean used in the fix; hollow ones are only visible.
            if (sat.usedInFix) {
                drawCircle(color, 9f, Offset(x, y))
            } else {
                drawCircle(color, 8f, Offset(x, y), style = Stroke(3f))
            }
        }
    }
}
