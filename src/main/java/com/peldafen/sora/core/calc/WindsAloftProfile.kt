package com.peldafen.sora.core.calc

import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * Winds-aloft profile for a DZ: the forecast [model], its valid time,
 * the DZ elevation and the per-altitude [rows].
 */
@Serializable
data class WindsAloftProfile(
    val validTimeEpochSec: Long,
    val utcOffsetSeconds: Int,
    val model: String,
    val dzElevationM: Double,
    val rows: List<WindsAloftRow>,
) {
    /** Row whose AGL altitude is closest to [altitudeFtAgl], or null if there are no rows. */
    fun rowNear(altitudeFtAgl: Int): WindsAloftRow? =
        rows.minByOrNull { abs(it.altitudeFtAgl - altitudeFtAgl) }
}
