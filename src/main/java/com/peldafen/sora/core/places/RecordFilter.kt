package com.peldafen.sora.core.places

import com.peldafen.sora.core.calc.GeoMath

/**
 * Decides whether a fresh GPS fix should be kept as a track point:
 *  - reject fixes whose accuracy exceeds [MAX_ACCURACY_M];
 *  - the first point is always kept;
 *  - otherwise keep when the configured [intervalS] has elapsed AND the
 *    user moved at least [minDistanceM] or at least 60 s have passed.
 */
object RecordFilter {
    const val MAX_ACCURACY_M = 50f

    fun accept(
        prev: PlacePoint?,
        next: PlacePoint,
        accuracyM: Float?,
        intervalS: Int,
        minDistanceM: Int
    ): Boolean {
        // A null accuracy is accepted.
        if (accuracyM != null && accuracyM > MAX_ACCURACY_M) return false
        if (prev == null) return true
        // A missing timestamp counts as 0.
        val dtSec = ((next.t ?: 0L) - (prev.t ?: 0L)) / 1000.0
        // The 0.25 s slack keeps fixes that arrive slightly early, so 4.8 s passes when intervalS
        // is 5.
        if (dtSec < intervalS - 0.25) return false          // not time yet
        val moved = GeoMath.distanceM(prev.geo, next.geo)
        return moved >= minDistanceM || dtSec >= 60.0        // moved, or long enough anyway
    }
}
