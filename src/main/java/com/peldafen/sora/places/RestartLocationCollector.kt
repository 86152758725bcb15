/*
 * Passes position updates to the service, dropping any that lack a fix, so onPosition only sees
 * fixed positions.
 */
package com.peldafen.sora.places

import com.peldafen.sora.core.sensors.PositionData
import kotlinx.coroutines.flow.FlowCollector

class RestartLocationCollector(
    private val service: TrackRecorderService,
) : FlowCollector<PositionData> {
    override suspend fun emit(it: PositionData) {
        if (!it.hasFix) return
        service.onPosition(it)
    }
}
