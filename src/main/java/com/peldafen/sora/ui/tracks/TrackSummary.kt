package com.peldafen.sora.ui.tracks

import com.peldafen.sora.core.places.TrackActivity

/** Totals + chart data: [bars] = labelled values; [byActivity] = values per activity. */
data class TrackSummary(
    val count: Int = 0,
    val lengthM: Double = 0.0,
    val durationS: Long = 0L,
    val gainM: Double = 0.0,
    val steps: Int = 0,
    val bars: List<Pair<String, Double>> = emptyList(),
    val byActivity: List<Pair<TrackActivity, Double>> = emptyList(),
)
