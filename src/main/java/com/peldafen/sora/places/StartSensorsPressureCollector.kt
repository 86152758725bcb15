/*
 * Stores each positive pressure reading in hPa on the service; zero or negative readings keep the
 * previous value.
 */
package com.peldafen.sora.places

import kotlinx.coroutines.flow.FlowCollector

class StartSensorsPressureCollector(
    private val service: TrackRecorderService,
) : FlowCollector<Float> {
    override suspend fun emit(hpa: Float) {
        if (hpa > 0f) service.pressure = hpa
    }
}
