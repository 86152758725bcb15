package com.peldafen.sora.core.places

/** Pure detector for arrival + off-route crossings (with hysteresis), re-arming when the target changes.
 *  UI-free apart from the [Event] it returns. */
class GuidanceWatcher(
    private val offRouteM: Double = 75.0,     // > this cross-track ⇒ OFF_ROUTE
    private val backOnRouteM: Double = 40.0   // < this after off ⇒ BACK_ON_ROUTE (hysteresis)
) {
    enum class Event { ARRIVED, OFF_ROUTE, BACK_ON_ROUTE }

    private var arrived = false
    private var offRoute = false
    private var targetKey: Any? = null

    fun check(info: NavInfo, target: NavTarget): Event? {
        // Only point and path length form the key, so an equally long new path to the same point
        // keeps the current state.
        val key = target.point to target.path.size
        if (key != targetKey) { targetKey = key; arrived = false; offRoute = false } // re-arm on new target
        // At most one event per call: ARRIVED wins, and any crossing waits for the next call.
        if (!arrived && info.arrived) { arrived = true; return Event.ARRIVED }
        val xt = info.crossTrackM ?: return null
        return when {
            !offRoute && xt > offRouteM -> { offRoute = true; Event.OFF_ROUTE }
            offRoute && xt < backOnRouteM -> { offRoute = false; Event.BACK_ON_ROUTE }
            else -> null
        }
    }
}
