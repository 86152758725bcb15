package com.peldafen.sora.ui.map

import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.TrackPointEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the first jump's observed track points, or an empty track when there is no jump. */
internal suspend fun FlowCollector<List<TrackPointEntity>>.emitJumpTrack(jumps: List<JumpEntity>, model: MapViewModel) {
    // Only the first jump is tracked. With no jumps, one empty list is emitted and the stream
    // completes.
    val first = jumps.firstOrNull()
    val track = if (first == null) flowOf(emptyList()) else model.c.jumps.observeTrack(first.id)
    emitAll(track)
}
