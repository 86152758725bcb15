/*
 * Collects heading samples into a produceState scope, keeping only each sample's accuracy value as
 * the state.
 */
package com.peldafen.sora.ui.map

import androidx.compose.runtime.ProduceStateScope
import com.peldafen.sora.core.sensors.HeadingSample
import kotlinx.coroutines.flow.FlowCollector

private class SensorsBoardCompassCollector(private val scope: ProduceStateScope<Int>) : FlowCollector<HeadingSample> {
    override suspend fun emit(value: HeadingSample) {
        scope.value = value.accuracy
    }
}
