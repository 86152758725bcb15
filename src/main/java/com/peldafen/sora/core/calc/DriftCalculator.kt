package com.peldafen.sora.core.calc

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Horizontal drift engine, integrating upper wind along the dropped path.
 *  - Freefall: drift = ∫ wind dt over [exitAGL, deployAGL], with the fall rate density-corrected when
 *    enabled (faster sink in the thinner air at altitude).
 *  - Canopy: descends at a constant canopy rate from deploy altitude to the ground.
 * The vertical component never enters the horizontal result (result is a single 2-D vector).
 */
object DriftCalculator {
    private const val KT_TO_MPS = 0.514444
    private const val STEP_M = 50.0   // sub-step of the integration grid (metres)

    /** Freefall drift from exit AGL down to deploy AGL. */
    fun freefall(
        samples: List<WindLevelSample>,
        exitAglM: Double,
        deployAglM: Double,
        fallRateMps: Double,
        dzElevationM: Double? = null,
        densityCorrected: Boolean = true,
    ): Drift {
        // Without an explicit elevation, the first sample's MSL minus AGL height gives the ground
        // elevation, or 0.0 when there are no samples.
        val elev = dzElevationM ?: (samples.firstOrNull()?.let { it.heightMslM - it.heightAglM } ?: 0.0)
        return integrate(samples, exitAglM, deployAglM) { aglM ->
            if (densityCorrected) fallRateMps / sqrt(PressureCalculations.isaDensityRatio(elev + aglM))
            else fallRateMps
        }
    }

    /** Canopy drift from deploy AGL down to the ground, at a constant canopy descent rate. */
    fun canopy(samples: List<WindLevelSample>, deployAglM: Double, descentRateMps: Double = 5.0): Drift =
        integrate(samples, deployAglM, 0.0) { descentRateMps }

    /**
     * Integrate wind × dt from topAglM down to bottomAglM. verticalRateAt(aglM) → metres/second. Wind is
     * converted kt → m/s and multiplied by the time spent at that altitude (dt = step / verticalRate).
     */
    private fun integrate(
        samples: List<WindLevelSample>,
        topAglM: Double,
        bottomAglM: Double,
        verticalRateAt: (Double) -> Double,
    ): Drift {
        // A zero or negative rate at the top would make dt infinite or negative, so these cases
        // return zero drift instead.
        if (samples.isEmpty() || topAglM <= bottomAglM || verticalRateAt(topAglM) <= 0.0) return Drift(0.0, 0.0)
        var x = 0.0
        var y = 0.0
        var top = topAglM
        while (top > bottomAglM) {
            // The last step may be shorter than STEP_M. For example, 1020 m down to 1000 m takes
            // one 20 m step.
            val h = minOf(STEP_M, top - bottomAglM)
            val mid = top - h / 2.0                  // midpoint rule: wind at the centre of the step
            // When windAt has no value for this height, the last sample's wind is used.
            val wind = UpperWindsCalculator.windAt(samples, mid) ?: samples.last().wind
            // For example, 50 m at 50 m/s gives dt = 1 s, so a 10 kt u-wind adds about 5.14 m
            // east.
            val dt = h / verticalRateAt(mid)
            x += wind.u * KT_TO_MPS * dt
            y += wind.v * KT_TO_MPS * dt
            top -= h
        }
        val dist = hypot(x, y)
        // direction the body moves; x=u east, y=v north
        val bearing = if (dist < 1e-6) 0.0 else (Math.toDegrees(atan2(x, y)) + 360.0) % 360.0
        return Drift(dist, bearing)
    }
}
