/*
 * Collects the step tracker's flow into a step collector for the service, suspending until that
 * flow ends.
 */
package com.peldafen.sora.places

import com.peldafen.sora.core.sensors.StepTracker

class StartSensorsRunner(
    private val tracker: StepTracker,
    private val service: TrackRecorderService,
) {
    suspend fun run() {
        tracker.steps().collect(StartSensorsStepCollector(service))
    }
}
