package com.peldafen.sora.core.io

/** A single time-stamped FlySight GPS row. */
data class FlySightSample(
    val timeMillis: Long,
    val lat: Double,
    val lon: Double,
    val hMslM: Double,
    val velN: Double, // north velocity
    val velE: Double, // east velocity
    val velD: Double, // down velocity
)
