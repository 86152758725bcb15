package com.peldafen.sora.core.calc

import com.peldafen.sora.core.data.TrackPointEntity
import kotlin.math.hypot

/**
 * Per-jump canopy measurement from the recorded GPS points, plus how it blends into the rolling
 * model. The airspeed is the median magnitude of (ground velocity − wind), so no particular
 * heading is assumed.
 */
object CanopyLearning {
    private const val KT_TO_MPS = 0.514444

    /**
     * Estimate airspeed and descent from [points] (only CANOPY-phase points at AGL > [minAglM]
     * are used). [wind] returns the wind in knots at an altitude AGL. Null when there are too
     * few usable samples or the result is implausible.
     */
    fun measure(
        points: List<TrackPointEntity>,
        wind: (aglM: Double) -> WindVector,
        minAglM: Double = 300.0,
    ): CanopyMeasurement? {
        // Sorting by time makes zipWithNext pair consecutive samples whatever the input order.
        val canopy = points.filter { it.phase == "CANOPY" && it.aglM > minAglM }
            .sortedBy { it.timeMillis }
        val airspeeds = mutableListOf<Double>()
        val descents = mutableListOf<Double>()
        canopy.zipWithNext().forEach { (a, b) ->
            val dt = (b.timeMillis - a.timeMillis) / 1000.0
            // Skip pairs whose time step is outside 0.5–3 s.
            if (dt !in 0.5..3.0) return@forEach
            val (east, north) = LocalFrame.toEN(
                GeoPoint(a.latitude, a.longitude), GeoPoint(b.latitude, b.longitude),
            )
            // Wind is taken at the pair's mean AGL and converted from knots, matching the
            // per-second GPS displacement.
            val windMps = wind((a.aglM + b.aglM) / 2.0).times(KT_TO_MPS)
            // Ground velocity minus wind leaves the air-relative velocity, so its magnitude needs
            // no heading.
            val canopyU = east / dt - windMps.u
            val canopyV = north / dt - windMps.v
            airspeeds.add(hypot(canopyU, canopyV))
            // AGL falls during descent, so the sign flip makes sink positive.
            descents.add(-(b.aglM - a.aglM) / dt)
        }
        // Descents grow in step with airspeeds, so this check also covers the descent median.
        if (airspeeds.size < 15) return null
        val measurement = CanopyMeasurement(
            airspeedMps = median(airspeeds),
            descentMps = median(descents),
            samples = airspeeds.size,
        )
        // Reject implausible values: airspeed must be 4–30 m/s and descent 1.5–15 m/s.
        if (measurement.airspeedMps !in 4.0..30.0 || measurement.descentMps !in 1.5..15.0) {
            return null
        }
        return measurement
    }

    /**
     * Blend a new per-jump measurement into the rolling means (weight 1/(n+1), never below 1/10).
     * Returns (airspeedMps, descentMps, newLearnedCount).
     */
    fun blend(
        prevAirspeed: Double?,
        prevDescent: Double?,
        prevCount: Int,
        m: CanopyMeasurement,
    ): Triple<Double, Double, Int> {
        // With no usable previous model, the measurement is taken as is and the count restarts at
        // 1.
        if (prevAirspeed == null || prevDescent == null || prevCount <= 0) {
            return Triple(m.airspeedMps, m.descentMps, 1)
        }
        val n = prevCount + 1
        // Weight is 1/n until n reaches 10, then fixed at 1/10, e.g. prevCount 2 gives k = 1/3.
        val k = 1.0 / n.coerceAtMost(10)
        return Triple(
            prevAirspeed + k * (m.airspeedMps - prevAirspeed),
            prevDescent + k * (m.descentMps - prevDescent),
            n,
        )
    }

    /**
     * Needs a non-empty list; measure only calls it with at least 15 values. [1,2,3,4] gives 2.5.
     */
    private fun median(values: List<Double>): Double {
        val sorted = values.sorted()
        return if (sorted.size % 2 == 1) sorted[sorted.size / 2]
        else (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2.0
    }
}
