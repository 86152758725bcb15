package com.peldafen.sora.core.calc

import kotlin.math.roundToInt

/**
 * Estimates the cloud base from the dewpoint-spread rule (410 ft per °C of spread) and picks
 * the ceiling to show.
 */
object CloudBaseEstimator {
    /** Dewpoint-spread multiplier: cloud base ≈ spread × 410 ft AGL. */
    private const val FT_PER_DEGREE_SPREAD = 410.0

    /** Estimated cloud-base height AGL (ft) from a temperature/dewpoint spread, or null when unknown. */
    fun estimatedBaseFtAgl(temperatureC: Double?, dewPointC: Double?): Int? {
        val t = temperatureC ?: return null
        val td = dewPointC ?: return null
        // A dewpoint above the temperature clamps to zero spread; e.g. 20 °C and 12 °C give 8 ×
        // 410 = 3280 ft.
        val spread = (t - td).coerceAtLeast(0.0)
        return (spread * FT_PER_DEGREE_SPREAD).roundToInt()
    }

    /**
     * The ceiling to show AGL (ft): METAR's ceiling (AAL, adjusted by the station elevation
     * difference) when reported, else the estimated base once low-cloud cover is >= 62%,
     * else null.
     */
    fun ceilingFtAgl(
        metarCeilingFtAal: Int?,
        metarStationElevationDiffFt: Int,
        estimatedBaseFtAgl: Int?,
        lowCloudCoverPct: Int?,
    ): Int? = when {
        // A zero or negative METAR ceiling counts as unreported and falls through; a reported one
        // wins regardless of cover.
        metarCeilingFtAal != null && metarCeilingFtAal > 0 ->
            (metarCeilingFtAal - metarStationElevationDiffFt).coerceAtLeast(0)
        // Missing cover counts as 0%, so the estimate is never shown without cover data.
        estimatedBaseFtAgl != null && (lowCloudCoverPct ?: 0) >= 62 -> estimatedBaseFtAgl
        else -> null
    }
}
