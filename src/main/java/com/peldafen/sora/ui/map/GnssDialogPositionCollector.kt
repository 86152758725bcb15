/*
 * Pushes each position sample collected from a flow into a produceState scope, so the state always
 * holds the latest one.
 */
package com.peldafen.sora.ui.map

import androidx.compose.runtime.ProduceStateScope
import com.peldafen.sora.core.sensors.PositionData
import kotlinx.coroutines.flow.FlowCollector

private class GnssDialogPositionCollector(private val scope: ProduceStateScope<PositionData>) : FlowCollector<PositionData> {
    override suspend fun emit(value: PositionData) {
        scope.value = value
    }
}
