package com.peldafen.sora.places

import kotlinx.coroutines.flow.FlowCollector

class EnsureRunningAltitudeCollector(
    private val service: TrackRecorderService,
) : FlowCollector<Double?> {
    override suspend fun emit(it: Double?) {
        // Each emission replaces manualOffset, including with null.
        service.altitude.manualOffset = it
    }
}
