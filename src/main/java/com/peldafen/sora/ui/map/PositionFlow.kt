package com.peldafen.sora.ui.map

import com.peldafen.sora.core.sensors.PositionData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Forwards the live position stream; the trigger value itself is ignored. */
internal suspend fun FlowCollector<PositionData>.emitPositions(@Suppress("UNUSED_PARAMETER") trigger: Int, model: MapViewModel) {
    // The trigger is unused. Every call collects a new positionFlow() whatever its value.
    emitAll(model.c.sensors.locationRepository.positionFlow())
}
