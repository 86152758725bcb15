/*
 * Feeds each collected pressure reading into a nullable produceState scope as its latest value.
 */
package com.peldafen.sora.ui.map

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

private class SensorsBoardPressureCollector(private val scope: ProduceStateScope<Float?>) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        scope.value = value
    }
}
