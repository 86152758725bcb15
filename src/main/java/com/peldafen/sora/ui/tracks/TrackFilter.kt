package com.peldafen.sora.ui.tracks

import com.peldafen.sora.core.places.TrackActivity

/** Library filter + sort state. */
data class TrackFilter(
    val query: String = "",
    val years: Set<Int> = emptySet(),
    val activities: Set<TrackActivity> = emptySet(),
    val source: TrackSource = TrackSource.ALL,
    val sort: TrackSort = TrackSort.DATE,
    val descending: Boolean = true,
)
