package com.peldafen.sora.core.calc

/**
 * Smooths GPS altitude with a 1-D constant-acceleration Kalman filter (height and vertical
 * speed). It predicts with the filter's vertical speed, so a climb or descent isn't
 * low-passed away. It also rejects isolated spikes, and after [MAX_REJECTS] rejected fixes
 * in a row it takes the jump as real and resets on it.
 *
 * Pure and time-injected, so it doesn't depend on any scheduling. Not thread-safe.
 */
class GpsAltitudeFilter(
    /** Assumed acceleration noise of the vertical motion, m/s². Higher → follows
     *  bends faster but smooths less. */
    private val processAccelMps2: Double = 0.7,
    /** Fallback measurement std-dev (m) when a fix carries no positive accuracy. */
    private val defaultAccuracyM: Double = 15.0,
) {
    var heightM: Double? = null
        private set

    /** Smoothed vertical speed, m/s (+ climbing). 0 until the filter has seen a second fix. */
    var verticalSpeedMps: Double = 0.0
        private set

    private var lastT = 0L
    private var p00 = 0.0
    private var p01 = 0.0
    private var p11 = 0.0
    private var prevZ = Double.NaN
    private var prevZT = 0L
    private var rejected = 0

    fun update(timeMillis: Long, measuredM: Double, accuracyM: Double?): Double {
        // Null or non-positive accuracy uses the default, and a 2 m floor keeps rVar at least 4 so
        // tiny claimed accuracies can't pin the filter to one fix.
        val r = (accuracyM?.takeIf { it > 0.0 } ?: defaultAccuracyM).coerceAtLeast(2.0)
        val rVar = r * r

        // Raw vertical rate between consecutive measurements, used to seed the speed
        // after a reset; only trusted when the previous fix is at most 10 s old.
        var rawSpeed = 0.0
        // The time check skips equal or backward timestamps, which would divide by zero or flip
        // the sign.
        if (!prevZ.isNaN() && timeMillis > prevZT && timeMillis - prevZT <= 10_000L) {
            rawSpeed = (measuredM - prevZ) / ((timeMillis - prevZT) / 1000.0)
        }
        // Updated even for rejected fixes, so the speed seeded on a reset comes from the last two
        // raw fixes.
        prevZ = measuredM
        prevZT = timeMillis

        val last = heightM
        if (last == null) return reset(timeMillis, measuredM, rVar, 0.0)

        // Backward time gives dt 0, and the 30 s cap limits covariance growth after long gaps.
        val dt = ((timeMillis - lastT) / 1000.0).coerceIn(0.0, 30.0)
        lastT = timeMillis

        // Predict with the filter's vertical speed → the filter follows climbs/descents.
        val predH = last + verticalSpeedMps * dt
        val predV = verticalSpeedMps
        val q = processAccelMps2 * processAccelMps2
        // These locals shadow the fields, which change only on a rejection or an accepted update.
        val p00 = p00 + 2 * p01 * dt + p11 * dt * dt + q * dt * dt * dt * dt / 4.0
        val p01 = p01 + p11 * dt + q * dt * dt * dt / 2.0
        val p11 = p11 + q * dt * dt

        val y = measuredM - predH
        val s = p00 + rVar
        // Reject a fix more than 5σ away; three rejections in a row are taken as a real jump.
        if (kotlin.math.abs(y) > 5.0 * kotlin.math.sqrt(s)) {
            rejected++
            if (rejected >= MAX_REJECTS) return reset(timeMillis, measuredM, rVar, rawSpeed)
            // Keep the grown covariance so the gate widens and a persistent offset is accepted
            // sooner.
            this.p00 = p00; this.p01 = p01; this.p11 = p11
            heightM = predH; verticalSpeedMps = predV
            return predH
        }
        rejected = 0

        val k0 = p00 / s
        val k1 = p01 / s
        heightM = predH + k0 * y
        verticalSpeedMps = predV + k1 * y
        this.p00 = (1 - k0) * p00
        this.p01 = (1 - k0) * p01
        this.p11 = p11 - k1 * p01
        return heightM!!
    }

    /**
     * Covariance is left as is, but the next fix goes through the private reset, which reseeds it.
     */
    fun reset() { heightM = null; verticalSpeedMps = 0.0; rejected = 0; prevZ = Double.NaN }

    private fun reset(t: Long, z: Double, rVar: Double, rawSpeed: Double): Double {
        heightM = z; verticalSpeedMps = rawSpeed; lastT = t
        // p11 = 25 gives the seeded speed a 5 m/s std-dev.
        p00 = rVar; p01 = 0.0; p11 = 25.0; rejected = 0
        return z
    }

    private companion object { const val MAX_REJECTS = 3 }
}
