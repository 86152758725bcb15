/*
 * Draws a side-view chart of a recorded jump track with a one-line text summary beneath it, and a
 * chip toggles between the whole profile and body flight only, which rebuilds both the chart
 * points and the summary.
 */
package com.peldafen.sora.ui.log

import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.peldafen.sora.core.calc.Trajectory
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.ui.components.SectionCard

/** Side-view card of the track, with a chip to switch between the whole profile and body flight. */
@Composable
private fun SideViewCard(track: List<TrackPointEntity>, settings: Settings) {
    // rememberSaveable keeps the chip choice across configuration changes; it starts false, so the
    // whole profile shows first.
    var freefall by rememberSaveable { mutableStateOf(false) }
    // Rebuilt only when the track or the chip choice changes.
    val sideView = remember(track, freefall) { Trajectory.sideView(track, freefall) }
    // A line needs two points, so with fewer the card is left out entirely.
    if (sideView.size < 2) return

    // Summarize only when the side view changes, not on every recomposition.
    val summary = remember(sideView) { Trajectory.summarize(sideView) }
    val units = settings.units

    SectionCard(
        title = "Side view",
        trailing = {
            FilterChip(
                selected = freefall,
                onClick = { freefall = !freefall },
                label = { Text("Body flight") },
            )
        },
    ) {
        SideViewChart(points = sideView, summary = summary)
        // Optional figures are skipped when null and the rest joined with " · "; a fitted ratio of
        // 2.46 prints as "L/D ≈2.5".
        val summaryParts = buildList {
            add("drop ${formatDistance(summary.totalDrop, units)}")
            summary.fitGlideRatio?.let { add("L/D ≈${"%.1f".format(it)}") }
            summary.glideRatio?.let { add("L/D (raw) ${"%.1f".format(it)}") }
            add("freefall horiz ${formatDistance(summary.freefallHorizontal, units)}")
            add("body horiz ${formatDistance(summary.bodyFlightHorizontal, units)}")
            // Drift figures appear only when some freefall time was measured.
            if (summary.freefallDuration > 0) {
                add("track drift ${"%+.1f".format(summary.trackDriftDeg)}°")
                add("drift speed ${formatSpeed(summary.avgDriftSpeed, units)}")
            }
            // Each canopy figure is added on its own, so "out" can appear without "canopy AGL in"
            // before it.
            summary.meanCanopyAglIn?.let { add("canopy AGL in ${formatDistance(it, units)}") }
            summary.meanCanopyAglOut?.let { add("out ${formatDistance(it, units)}") }
        }.joinToString(" · ")
        Text(summaryParts, style = MaterialTheme.typography.bodySmall)
    }
}
