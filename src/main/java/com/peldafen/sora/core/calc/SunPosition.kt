/*
 * Computes an approximate sun azimuth and elevation for a place and instant. It goes from ecliptic
 * longitude to right ascension and declination, then to an hour angle from sidereal time.
 * separationDeg gives the angular distance between two such positions.
 */
package com.peldafen.sora.core.calc

import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/** Solstilling over horisonten (azimut fra nord medurs, hoeyde grader). */
object SunPosition {

    data class Sun(val azimuthDeg: Double, val elevationDeg: Double)

    fun at(lat: Double, lon: Double, timeMillis: Long): Sun {
        val d = timeMillis / 86_400_000.0 + 2_440_587.5 - 2_451_545.0  // dager sidan J2000
        val rad = Math.PI / 180.0
        // Middels anomali, ekliptikk-lengd, skraa.
        val g = (357.528 + 0.9856003 * d) % 360.0 * rad
        val q = (280.460 + 0.9856474 * d) % 360.0
        val l = (q + 1.915 * sin(g) + 0.020 * sin(2 * g)) * rad
        val eps = (23.439 - 0.0000004 * d) * rad
        // Rektascensjon og deklinasjon.
        val ra = atan2(cos(eps) * sin(l), cos(l))
        val dec = asin(sin(eps) * sin(l))
        // Timevinkel fra lokal siderisk tid.
        val gmst = (18.697374558 + 24.06570982441908 * d) % 24.0
        val ha = (gmst * 15.0 + lon) * rad - ra
        val latR = lat * rad
        val el = asin(sin(latR) * sin(dec) + cos(latR) * cos(dec) * cos(ha))
        /**
         * With the sun on the meridian, at latitude 60° and declination 20°, the second argument
         * is negative and the first is zero, so the result is 180°, due south.
         */
        val azRad = atan2(-sin(ha), tan(dec) * cos(latR) - sin(latR) * cos(ha))
        return Sun(CompassMath.normalize(azRad / rad), el / rad)
    }

    fun separationDeg(a: Sun, b: Sun): Double {
        val rad = Math.PI / 180.0
        val cosSep = sin(a.elevationDeg * rad) * sin(b.elevationDeg * rad) +
            cos(a.elevationDeg * rad) * cos(b.elevationDeg * rad) *
            cos((a.azimuthDeg - b.azimuthDeg) * rad)
        // Rounding can push the cosine just past ±1 for identical or opposite positions, and acos
        // would then return NaN.
        return acos(cosSep.coerceIn(-1.0, 1.0)) / rad
    }
}
