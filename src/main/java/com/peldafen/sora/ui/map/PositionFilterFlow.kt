package com.peldafen.sora.ui.map

import com.peldafen.sora.core.sensors.PositionData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow.map { if (it.hasFix) it else null }: replaces no-fix samples with null, in order. */
internal class PositionFilterFlow(
    private val source: Flow<PositionData>,
) : Flow<PositionData?> {
    override suspend fun collect(collector: FlowCollector<PositionData?>) {
        // Each collect wraps its own collector. Every source sample yields exactly one downstream
        // value.
        source.collect(PositionFilterCollector(collector))
    }
}
