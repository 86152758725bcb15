/*
 * Holds a jumper's weather limits as a serializable value and supplies starting limits for each
 * licence level. Because the when is used as a value, it must cover every LicenceLevel, so adding
 * a level requires a new branch here.
 */
package com.peldafen.sora.core.calc

import kotlinx.serialization.Serializable

/**
 * The jumper's personal weather limits: maximum wind and gusts, maximum gust spread, minimum
 * ceiling (ft AGL) and minimum visibility (km).
 */
@Serializable
data class PersonalLimits(
    val maxWindKt: Int,
    val maxGustKt: Int,
    val maxGustSpreadKt: Int,
    val minCeilingFtAgl: Int,
    val minVisibilityKm: Double,
) {
    /**
     * Each call builds a new instance, so a caller can change its copy without affecting later
     * results.
     */
    companion object {
        /** Suggested defaults for the given licence level. */
        fun suggestedFor(level: LicenceLevel): PersonalLimits = when (level) {
            // This is the strictest set: from STUDENT to D the wind limit rises from 12 to 25 kt
            // and the ceiling falls from 5000 to 3500 ft.
            LicenceLevel.STUDENT -> PersonalLimits(
                maxWindKt = 12, maxGustKt = 15, maxGustSpreadKt = 8,
                minCeilingFtAgl = 5000, minVisibilityKm = 5.0,
            )
            LicenceLevel.A -> PersonalLimits(
                maxWindKt = 18, maxGustKt = 22, maxGustSpreadKt = 10,
                minCeilingFtAgl = 4000, minVisibilityKm = 5.0,
            )
            LicenceLevel.B -> PersonalLimits(
                maxWindKt = 20, maxGustKt = 25, maxGustSpreadKt = 10,
                minCeilingFtAgl = 3500, minVisibilityKm = 5.0,
            )
            LicenceLevel.C -> PersonalLimits(
                maxWindKt = 22, maxGustKt = 27, maxGustSpreadKt = 12,
                minCeilingFtAgl = 3500, minVisibilityKm = 5.0,
            )
            // Visibility stays at 5.0 km for every level; only wind, gust, gust spread and ceiling
            // vary.
            LicenceLevel.D -> PersonalLimits(
                maxWindKt = 25, maxGustKt = 30, maxGustSpreadKt = 12,
                minCeilingFtAgl = 3500, minVisibilityKm = 5.0,
            )
        }
    }
}
