package com.peldafen.sora.core.calc

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Offline sunrise/sunset for any date and location from the solar equations. No API,
 * no data — works fully offline.
 */
object SunTimes {

    data class Day(
        /** Sunrise/sunset, or null when the sun never crosses the horizon that day (polar). */
        val sunrise: Long?,
        val sunset: Long?,
        /** Civil dawn/dusk: sun 6° below the horizon. */
        val civilDawn: Long?,
        val civilDusk: Long?,
        /** `true` when the sun never drops 6° below the horizon but stands above it at midday (polar summer). */
        val polarDay: Boolean = false,
    ) {
        /** Whether [epochMillis] falls between civil dawn and civil dusk. */
        fun isDaylight(epochMillis: Long): Boolean {
            val ds = civilDawn
            val de = civilDusk
            return when {
                // Inclusive at both ends.
                ds != null && de != null -> epochMillis in ds..de
                else -> polarDay // no civil twilight: daylight all day in polar summer, none in polar winter
            }
        }
    }

    /**
     * @param anyMillis any instant inside the target local calendar day.
     * @param utcOffsetSeconds the location's UTC offset in effect around that day
     *   (e.g. 25200 for UTC+7). DST shifts are ignored.
     */
    fun of(lat: Double, lon: Double, anyMillis: Long, utcOffsetSeconds: Int): Day {
        // Local calendar day boundary -> representative instant for the day's calculations.
        val localEpochDay = floor((anyMillis + utcOffsetSeconds * 1000.0) / DAY_MS)
        // Not a Julian date: UTC millis of local noon, i.e. local day start plus 12 h minus the
        // offset, so the solar day matches the local calendar day.
        val jd = localEpochDay * DAY_MS + 43_200_000.0 - utcOffsetSeconds * 1000.0 // (noon instant)
        // Millis to days, shifted to a day count from J2000.
        val tDays = jd / DAY_MS + UNIX_EPOCH_JD - J2000
        // Rounding picks the whole solar cycle nearest local noon, with longitude in fractions of
        // a turn.
        val n = Math.round(tDays - 0.0009 + lon / 360.0)       // days since 2000-01-01 (approx)
        val jStar = n + 0.0009 - lon / 360.0                   // mean solar noon

        val mDeg = norm(357.5291 + 0.98560028 * jStar)
        val m = mDeg * PI / 180.0
        val cDeg = 1.9148 * sin(m) + 0.0200 * sin(2 * m) + 0.0003 * sin(3 * m)
        // Mean anomaly plus equation of centre gives the sun's ecliptic longitude.
        val lambda = norm(mDeg + cDeg + 180.0 + 102.9372) * PI / 180.0
        val jTransit = jStar + J2000 + 0.0053 * sin(m) - 0.0069 * sin(2 * lambda)
        // Earth's axial tilt (23.4397°) in radians.
        val decl = asin(sin(lambda) * sin(0.40909994067971484))
        val latR = lat * PI / 180.0

        fun event(altitudeDeg: Double): Pair<Long?, Long?> {
            val h0 = altitudeDeg * PI / 180.0
            val cosW = (sin(h0) - sin(latR) * sin(decl)) / (cos(latR) * cos(decl))
            // Outside [-1, 1] the sun never reaches this altitude, so both times are null.
            if (cosW < -1.0 || cosW > 1.0) return null to null // sun never reaches this altitude
            val w = acos(cosW) * 180.0 / PI
            // Hour angle in degrees over 360 is a fraction of a day, so 90° places events 6 h
            // either side of transit.
            return toMs(jTransit - w / 360.0) to toMs(jTransit + w / 360.0)
        }

        val (sunrise, sunset) = event(-0.833)   // upper limb + refraction
        val (civilDawn, civilDusk) = event(-6.0)
        // Noon elevation is 90 minus |lat - decl|; a positive value means the sun is above the
        // horizon at midday.
        val midDaySunAbove = (90.0 - abs(lat - decl * 180.0 / PI)) > 0.0
        return Day(sunrise, sunset, civilDawn, civilDusk, polarDay = civilDawn == null && midDaySunAbove)
    }

    /** Julian date -> epoch millis. */
    private fun toMs(jd: Double): Long = ((jd - UNIX_EPOCH_JD) * DAY_MS).toLong()

    /**
     * Maps any angle into [0, 360), e.g. -30 becomes 330.
     */
    private fun norm(deg: Double): Double = ((deg % 360.0) + 360.0) % 360.0

    private const val DAY_MS = 86_400_000.0
    private const val UNIX_EPOCH_JD = 2_440_587.5
    private const val J2000 = 2_451_545.0
}
