package com.peldafen.sora.jump

import kotlin.math.abs
import kotlin.math.exp

/**
 * Fuses barometric (fast, precise, drifts with pressure) and GPS (slow, noisy, absolute) altitude
 * into one AGL estimate. Barometer drives the fast vertical motion;
 * GPS continuously pulls it back so slow pressure drift never accumulates an error.
 */
class AltitudeFusion(
    /** GPS complementary-filter time constant — how quickly residual drift is corrected. */
    private val tauSeconds: Double = 15.0,
    /** Faster correction used during fast vertical motion (freefall / under canopy), where a long
     *  GPS time constant lets barometric motion drift the estimate. */
    private val fastDescentTauSeconds: Double = 4.0,
    /** Reject barometric samples implying an implausible vertical speed (spikes / handling events). */
    private val maxBaroRateMps: Double = 150.0,
    /** Only let GPS correct when its own vertical accuracy is better than this. */
    private val maxGpsVerticalAccuracyM: Double = 30.0,
) {

    /** Current AGL estimate, or null until the first baro/GPS sample arrives. */
    var estimateM: Double? = null
        private set

    private var lastBaro: Double? = null

    /**
     * Feed one epoch's samples. [dtSec] is the time since the previous call.
     * [fastDescent] is true while the jump is under fast vertical motion (freefall / canopy): uses the tight
     * [fastDescentTauSeconds] so GPS reins baro motion in.
     * Returns the updated estimate (null until seeded).
     */
    fun update(baroAglM: Double?, gpsAglM: Double?, gpsVerticalAccuracyM: Double?, dtSec: Double, fastDescent: Boolean = false): Double? {
        // An unknown vertical accuracy counts as usable; only a reported accuracy worse than the
        // limit blocks GPS.
        val gpsUsable = gpsAglM != null && (gpsVerticalAccuracyM == null || gpsVerticalAccuracyM <= maxGpsVerticalAccuracyM)

        var est = estimateM
        if (est == null) {
            // Not seeded yet: take the best available single source, then refine each tick.
            est = if (gpsUsable) gpsAglM else baroAglM
            // Records the baro reference even when GPS seeded the estimate, so the next tick has a
            // delta to apply. A null baro here means the first later baro reading only sets the
            // reference.
            lastBaro = baroAglM
            estimateM = est
            return est
        }

        // 1) Propagate with barometer (smooth, real-time).
        if (baroAglM != null) {
            val lb = lastBaro
            if (lb != null && dtSec > 0) {
                val delta = baroAglM - lb
                if (abs(delta) / dtSec <= maxBaroRateMps) est += delta
            }
            // The reference moves even when the delta was rejected, so the next delta is measured
            // from the rejected reading.
            lastBaro = baroAglM
        }

        // 2) Complementary pull toward absolute GPS to keep barometric drift bounded.
        if (gpsUsable) {
            val gps = gpsAglM!!
            // Order matters: a large GPS conflict overrides the fast-descent choice.
            val tau = when {
                // Large conflict between GPS and the estimate — snap quickly.
                abs(gps - est) > LARGE_OFFSET_M -> CAPTURE_TAU_S
                // Fast vertical motion (freefall / under canopy): use a tight time constant so baro drift is corrected.
                fastDescent -> fastDescentTauSeconds
                baroAglM != null -> tauSeconds
                else -> fastDescentTauSeconds // no baro (GPS-only): correct fast
            }
            // With dtSec 1, tau 15 gives alpha ≈ 0.064; CAPTURE_TAU_S 3 gives ≈ 0.28. A zero or
            // negative dtSec gives alpha 0, so there is no pull.
            val alpha = 1.0 - exp(-dtSec.coerceAtLeast(0.0) / tau)
            est += alpha * (gps - est)
        }

        estimateM = est
        return est
    }

    /**
     * Clears both fields, so the next update seeds the estimate again.
     */
    fun reset() {
        estimateM = null
        lastBaro = null
    }

    private companion object {
        const val LARGE_OFFSET_M = 200.0
        const val CAPTURE_TAU_S = 3.0
    }
}
