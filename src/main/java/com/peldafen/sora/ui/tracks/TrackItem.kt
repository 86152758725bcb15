/*
 * Bundles one library track: its placemark, computed stats, activity, outline points and start
 * time split into year and month.
 */
package com.peldafen.sora.ui.tracks

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.places.PlaceStats
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.TrackActivity

/** One track in the library: metadata + stats + activity + shape. */
data class TrackItem(
    val p: PlacemarkEntity,
    val stats: PlaceStats,
    val activity: TrackActivity?,
    val recorded: Boolean,
    val shape: List<GeoPoint>,
    val start: Long,
    val year: Int,
    val month: Int,
) {
    val steps: Int? get() = p.steps
    /**
     * A missing climb reads as 0.0 and a missing duration as 0 below, while steps stay nullable.
     */
    val gainM: Double get() = stats.gainM ?: 0.0
    val durationS: Long get() = stats.durationS ?: 0L
}
