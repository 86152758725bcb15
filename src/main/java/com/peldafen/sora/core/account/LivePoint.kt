/*
 * Holds one serializable telemetry sample; sanitized() returns a copy with latitude and longitude
 * rounded to six decimals, and each optional reading rounded and then nulled, not clamped, when
 * non-finite or out of range.
 */
package com.peldafen.sora.core.account

import kotlinx.serialization.Serializable

/**
 * One telemetry point. All fields except [t]/[lat]/[lon] are optional.
 */
@Serializable
data class LivePoint(
    val t: Long,
    val lat: Double,
    val lon: Double,
    val alt: Double? = null,
    val agl: Double? = null,
    val spd: Double? = null,
    val vs: Double? = null,      // vertical speed
    val ph: String? = null,      // one of PHASES
    val bat: Int? = null,        // battery %, 0–100
) {
    companion object {
        /**
         * Phase matching is exact and case-sensitive, so "climb" becomes null.
         */
        val PHASES = setOf("GROUND", "CLIMB", "FREEFALL", "CANOPY", "LANDED")
    }

    /** Bounds-checked, rounded copy; out-of-range optional values become null. */
    fun sanitized(): LivePoint = LivePoint(
        t = t,
        lat = Math.round(lat * 1_000_000) / 1_000_000.0,
        lon = Math.round(lon * 1_000_000) / 1_000_000.0,
        alt = alt.finite(decimals = 10.0, min = -500.0, max = 20_000.0),
        agl = agl.finite(decimals = 10.0, min = -500.0, max = 20_000.0),
        spd = spd.finite(decimals = 100.0, min = 0.0, max = 400.0),
        vs = vs.finite(decimals = 100.0, min = -200.0, max = 200.0),
        ph = ph?.takeIf { it in PHASES },
        bat = bat?.takeIf { it in 0..100 },
    )

    private fun Double?.finite(decimals: Double, min: Double, max: Double): Double? {
        val v = this ?: return null
        // NaN and infinities are dropped here, before Math.round could turn them into ordinary
        // numbers.
        if (!v.isFinite()) return null
        val r = Math.round(v * decimals) / decimals
        // The range is checked after rounding: an alt of 20000.04 rounds to 20000.0 and is kept,
        // while 20000.06 rounds to 20000.1 and becomes null.
        return r.takeIf { it in min..max }
    }
}
