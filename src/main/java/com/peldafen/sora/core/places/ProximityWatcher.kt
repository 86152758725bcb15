package com.peldafen.sora.core.places

import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint

/**
 * Per-app alert state: tracks which placemarks the user is currently INSIDE
 * so each one alerts once on entry instead of every GPS fix. A point "re-arms"
 * only after the user clears it by +30% hysteresis, so jitter at the edge
 * can't spam alerts.
 */
class ProximityWatcher {
    /**
     * An id leaves this set only when a later check sees it beyond 1.3 × radius. Ids left out of
     * points stay silenced.
     */
    private val inside = HashSet<Long>()

    data class AlertPoint(val id: Long, val name: String, val point: GeoPoint, val radiusM: Double)

    /** Returns the placemarks newly entered at [me] (fire an alert for each). */
    fun check(me: GeoPoint, points: List<AlertPoint>): List<AlertPoint> {
        val fired = ArrayList<AlertPoint>()
        for (p in points) {
            val d = GeoMath.distanceM(me, p.point)
            if (p.id in inside) {
                // With a 100 m radius, the alert fires at 100 m or closer and re-arms only past
                // 130 m.
                if (d > p.radiusM * 1.3) inside.remove(p.id)   // clearly out again → re-arm
            } else if (d <= p.radiusM) {
                inside.add(p.id)
                fired.add(p)
            }
        }
        return fired
    }
}
