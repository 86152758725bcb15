package com.peldafen.sora.core.calc

/**
 * Canopy performance measured from one completed jump: airspeed and descent rate in
 * meters-per-second, and the number of samples used.
 */
data class CanopyMeasurement(val airspeedMps: Double, val descentMps: Double, val samples: Int) {
    /**
     * Division is unguarded; measure only returns descents of at least 1.5 m/s.
     */
    val glideRatio: Double get() = airspeedMps / descentMps
}
