/*
 * Pushes each GNSS health sample collected from a flow into a produceState scope, replacing its
 * current value.
 */
package com.peldafen.sora.ui.map

import androidx.compose.runtime.ProduceStateScope
import com.peldafen.sora.core.sensors.GnssHealthData
import kotlinx.coroutines.flow.FlowCollector

private class GnssDialogGnssCollector(private val scope: ProduceStateScope<GnssHealthData>) : FlowCollector<GnssHealthData> {
    override suspend fun emit(value: GnssHealthData) {
        scope.value = value
    }
}
