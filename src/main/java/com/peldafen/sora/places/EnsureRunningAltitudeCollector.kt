package com.peldafen.sora.places

import kotlinx.coroutines.flow.FlowCollector

class EnsureRunningAltitudeCollector(
    private val service: TrackRecorderService,
) : FlowCollector<Double?> {
    override suspend fun emit(it: Double?) {
        // Each emission replaces the manual offset; null clears a manual calibration.
        service.altitude.setManualOffset(it)
    }
}
