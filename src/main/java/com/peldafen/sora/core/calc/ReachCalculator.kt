package com.peldafen.sora.core.calc

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * "Can I reach X?" — steps the descent through the wind toward the target, crabbing
 * against the crosswind to hold the line.
 *
 * Coordinates: LocalFrame east/north. Wind is given in knots as a function of height AGL.
 */
object ReachCalculator {

    /**
     * Height lost per simulation step. The last step is clipped to the floor.
     */
    private const val STEP_M = 10.0
    /**
     * Anything within this horizontal distance counts as arrived.
     */
    private const val ARRIVE_M = 25.0
    private const val KT_TO_MPS = 0.514444

    /** Margin below this (m) is a CAUTION, not a clean GO — the "marginal" band. */
    const val COMFORT_MARGIN_M = 150.0

    fun toTarget(
        from: GeoPoint,
        target: GeoPoint,
        aglM: Double,
        floorAglM: Double,
        canopy: CanopyModel,
        wind: (Double) -> WindVector,
    ): ReachResult {
        val (e0, n0) = LocalFrame.toEN(target, from)
        var e = e0
        var n = n0
        val directDist = hypot(e, n)
        val vMps = canopy.airspeedMps
        var alt = aglM

        // Already at the target, so the full height above the floor is the margin.
        if (directDist <= ARRIVE_M) return result(true, alt - floorAglM, directDist)

        // The epsilon stops a near-zero leftover height from running one more useless step.
        while (alt > floorAglM + 1e-6) {
            val remaining = hypot(e, n)
            if (remaining <= ARRIVE_M) return result(true, alt - floorAglM, directDist)
            val step = minOf(STEP_M, alt - floorAglM)
            // Time to lose this step's height. For example, 10 m at 5 m/s gives 2 s.
            val dt = step / canopy.descentMps
            val w = wind(alt) * KT_TO_MPS
            // (e, n) is the offset from the target, so the unit vector toward it is the negation.
            val ux = -e / remaining
            val uy = -n / remaining
            // Wind component along/across the target direction (east,north = ux,uy).
            val wAlong = w.u * ux + w.v * uy
            val wCross = -w.u * uy + w.v * ux
            // Crab against the crosswind while airspeed allows; beyond that the canopy drifts off line.
            val gs = if (abs(wCross) < vMps) sqrt(vMps * vMps - wCross * wCross) + wAlong else wAlong
            // Signed sideways drift once the crosswind exceeds airspeed. It is zero while crabbing
            // holds the line.
            val along = if (abs(wCross) < vMps) 0.0 else (abs(wCross) - vMps) * sign(wCross)
            // Does it arrive inside this step?
            if (gs > 0 && gs * dt >= remaining) {
                val tLeft = remaining / gs
                // Subtract the height lost during the partial step before arrival.
                return result(true, alt - floorAglM - tLeft * canopy.descentMps, directDist)
            }
            // Advance along the track plus any cross drift.
            val vx = ux * gs + (-uy) * along
            val vy = uy * gs + ux * along
            e += vx * dt
            n += vy * dt
            alt -= step
        }
        val rem = hypot(e, n)
        // Ran out of altitude: report the height still needed to cover the remaining distance.
        val w = wind(floorAglM.coerceAtLeast(10.0)) * KT_TO_MPS
        val uxF = if (rem > 0) -e / rem else 0.0
        val uyF = if (rem > 0) -n / rem else 0.0
        // Floored at 0.5 m/s so a strong headwind cannot cause division by zero or a negative
        // speed. The margin becomes minus the height still needed.
        val gs = max(vMps + (w.u * uxF + w.v * uyF), 0.5)
        return result(false, -rem / gs * canopy.descentMps, directDist)
    }

    private fun result(reached: Boolean, margin: Double, distance: Double): ReachResult {
        val status = when {
            // An arrival below the floor is NO_GO even though it was reached.
            !reached || margin < 0 -> GoStatus.NO_GO
            margin < COMFORT_MARGIN_M -> GoStatus.CAUTION
            else -> GoStatus.GO
        }
        return ReachResult(reached, margin, distance, status)
    }

    /** Best reachable candidate by largest safety margin, or null if none is reachable. */
    fun bestAlternate(
        from: GeoPoint,
        aglM: Double,
        floorAglM: Double,
        canopy: CanopyModel,
        wind: (Double) -> WindVector,
        candidates: List<Candidate>,
    ): Pair<Candidate, ReachResult>? =
        candidates.map { it to toTarget(from, it.point, aglM, floorAglM, canopy, wind) }
            .filter { it.second.reachable }
            .maxByOrNull { it.second.marginM }

    data class Candidate(val name: String, val point: GeoPoint)
}
