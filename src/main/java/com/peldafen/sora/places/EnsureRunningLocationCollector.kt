/*
 * Handles each location on/off emission: stores it on the service and in recorder state, warns by
 * notification, vibration and speech when location goes off during recording or guidance, and
 * cancels that notification once it is back on.
 */
package com.peldafen.sora.places

import com.peldafen.sora.util.Notifications
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class EnsureRunningLocationCollector(
    private val service: TrackRecorderService,
    private val wasOn: Ref.BooleanRef,
) : FlowCollector<Boolean> {
    override suspend fun emit(on: Boolean) {
        service.locationOn = on
        service.recorder.update { st ->
            st.copy(locationOff = !on)
        }
        val st = service.recorder.state.value
        if (!on && (st.recording || st.guidance)) {
            Notifications.showLocationOff(
                service,
                if (st.recording) "your track" else "navigation alerts",
            )
            service.vibrate()
            service.speak("Location is off. Turn on location to keep recording.")
        } else if (on) {
            Notifications.cancel(service, 2007)
            // wasOn holds the previous emission, so location restarts only on an off-to-on change,
            // not on repeated true values.
            if (!wasOn.element) {
                service.restartLocation()
            }
        }
        wasOn.element = on
    }
}
