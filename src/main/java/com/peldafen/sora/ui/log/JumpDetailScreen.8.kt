package com.peldafen.sora.ui.log

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.Trajectory
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.TrackPointEntity

// Body of the side-view card: the side profile chart, a drift summary line and the phase legend.
@Composable
private fun sideViewCardContent(
    trackPoints: List<TrackPointEntity>,
    prefs: UnitPrefs,
    sideProfileSummary: Trajectory.SideSummary?,
    showClimb: MutableState<Boolean>,
) {
    SideProfileChart(trackPoints, prefs)
    Text(
        "Drag across the chart to read height, distance and time from exit.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // With no summary the drift line is left out entirely. A missing freefall or canopy distance
    // drops that segment, and a missing glide drops only its bracket. Total always shows. Freefall
    // glide prints to two decimals and canopy glide to one.
    sideProfileSummary?.let { s ->
        val line = listOfNotNull(
            s.freefallDistanceM?.let { d ->
                "Freefall drift ${Units.distance(d, prefs)}" +
                    (s.freefallGlide?.let { " (glide %.2f)".format(it) } ?: "")
            },
            s.canopyDistanceM?.let { d ->
                "Canopy ${Units.distance(d, prefs)}" +
                    (s.canopyGlide?.let { " (glide %.1f)".format(it) } ?: "")
            },
            "Total ${Units.distance(s.totalDistanceM, prefs)}",
        ).joinToString(" · ")
        Text(line, style = MaterialTheme.typography.bodyMedium)
    }

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Legend(FreefallColor, "Freefall")
        Legend(CanopyColor, "Canopy")
        // Reading .value here makes the legend recompose when showClimb changes, so Climb appears
        // only while it is true.
        if (showClimb.value) Legend(ClimbColor, "Climb")
    }
}

@Composable
private fun Legend(color: Color, text: String) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        androidx.compose.foundation.layout.Box(
            Modifier.size(10.dp).background(color, androidx.compose.foundation.shape.CircleShape)
        )
        // The leading space is the only gap between dot and label, since this Row sets no spacing.
        Text(" $text", style = MaterialTheme.typography.labelSmall)
    }
}
