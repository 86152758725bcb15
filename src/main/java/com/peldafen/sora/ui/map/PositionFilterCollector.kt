package com.peldafen.sora.ui.map

import com.peldafen.sora.core.sensors.PositionData
import kotlinx.coroutines.flow.FlowCollector

/** One Flow.map stage: forwards fix-valid samples, otherwise null, in order. */
internal class PositionFilterCollector(
    private val downstream: FlowCollector<PositionData?>,
) : FlowCollector<PositionData> {
    override suspend fun emit(value: PositionData) {
        // No-fix samples become null rather than being skipped, so output count always matches
        // input count.
        val next = if (value.hasFix) value else null
        downstream.emit(next)
    }
}
