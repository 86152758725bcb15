/*
 * Mirrors the navigation target into recorder state, where guidance is on exactly when a target is
 * set, and asks the service whether to stop once the target clears.
 */
package com.peldafen.sora.places

import com.peldafen.sora.core.places.NavTarget
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class EnsureRunningNavTargetCollector(
    private val service: TrackRecorderService,
    private val first: Ref.BooleanRef,
) : FlowCollector<NavTarget?> {
    override suspend fun emit(t: NavTarget?) {
        service.recorder.update { st ->
            st.copy(guidance = t != null)
        }
        // While first is set, a null target doesn't call maybeStop; the flag is cleared after
        // every emission.
        if (t == null && !first.element) service.maybeStop()
        first.element = false
    }
}
