package com.peldafen.sora.core.sensors

/**
 * A single magnetometer/rotation sample. [magneticDeg] is the azimuth relative
 * to Magnetic North; pitch/roll are oriented-angle approximations (for a device
 * lying flat, pitch/roll ≈ 0).
 */
data class HeadingSample(
    val magneticDeg: Double,
    val pitchDeg: Double,
    val rollDeg: Double,
    val accuracy: Int,
    val source: String,
)
