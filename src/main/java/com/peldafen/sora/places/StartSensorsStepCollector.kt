/*
 * Turns each cumulative sensor step total into the service's step count by adding stepsOffset,
 * records it in the cadence estimator, and publishes steps and cadence to recorder state.
 */
package com.peldafen.sora.places

import kotlinx.coroutines.flow.FlowCollector

class StartSensorsStepCollector(
    private val service: TrackRecorderService,
) : FlowCollector<Int> {
    override suspend fun emit(total: Int) {
        service.steps = service.stepsOffset + total
        service.cadence.add(System.currentTimeMillis(), service.steps)
        service.recorder.update { st ->
            st.copy(
                steps = service.steps,
                cadenceSpm = service.cadence.spm(System.currentTimeMillis())?.toInt(),
            )
        }
    }
}
