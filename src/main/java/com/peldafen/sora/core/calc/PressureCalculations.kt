package com.peldafen.sora.core.calc

import kotlin.math.pow

/**
 * International Standard Atmosphere (troposphere, below 11 km) conversions between static
 * pressure, altitude and air density.
 */
object PressureCalculations {
    /** ISA sea-level pressure, hPa. */
    const val SEA_LEVEL_HPA = 1013.25

    /**
     * Pressure altitude (m) of a static pressure in hPa against the standard sea-level pressure:
     * h = 44330.8 × (1 − (p / 1013.25)^0.190263). 1013.25 hPa gives 0 m, 899 hPa about 1000 m.
     * Differences of two readings give a height change that doesn't depend on the day's QNH.
     */
    fun isaAltitudeMeters(pressureHpa: Double): Double =
        44_330.8 * (1.0 - (pressureHpa / SEA_LEVEL_HPA).pow(0.190263))

    fun isaAltitudeMeters(pressureHpa: Float): Double = isaAltitudeMeters(pressureHpa.toDouble())

    /**
     * Air density at an ISA altitude (m) over sea-level density: σ = (1 − 2.25577e-5 × h)^4.2559.
     * 0 m gives 1.0, 4000 m about 0.67.
     */
    fun isaDensityRatio(altitudeM: Double): Double =
        (1.0 - 2.25577e-5 * altitudeM).pow(4.2559)
}
