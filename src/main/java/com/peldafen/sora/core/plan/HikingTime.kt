package com.peldafen.sora.core.plan

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Travel-time models behind [RouteAnalyzer]: the walking rules of thumb ([TimeModel]), a
 * constant-power model for bikes and road-class speeds for cars.
 */
object HikingTime {

    /**
     * DIN 33466 walking time in hours for a whole route: 4 km/h on the flat, 300 m/h up and
     * 500 m/h down; the larger of the horizontal and vertical times counts in full, the smaller
     * one half.
     */
    fun dinHours(lengthM: Double, gainM: Double, lossM: Double): Double {
        val horizontal = lengthM / 1000.0 / 4.0
        val vertical = gainM / 300.0 + lossM / 500.0
        return max(horizontal, vertical) + min(horizontal, vertical) / 2.0
    }

    /**
     * Naismith's rule for one section: 5 km/h plus 1 h per 600 m of ascent. Langmuir's
     * corrections on the way down: a gentle descent (5–12 %) saves 10 min per 300 m, a steep one
     * (over 12 %) costs 10 min per 300 m.
     */
    fun naismithHours(lengthM: Double, dh: Double): Double {
        var h = lengthM / 5000.0
        if (dh > 0) {
            h += dh / 600.0
        } else if (dh < 0 && lengthM > 0) {
            val drop = -dh
            val grade = drop / lengthM
            if (grade > 0.12) h += drop / 300.0 * (10.0 / 60.0)
            else if (grade >= 0.05) h -= drop / 300.0 * (10.0 / 60.0)
        }
        return max(h, 0.0)
    }

    /**
     * Tobler's hiking function: 6·e^(−3.5·|s + 0.05|) km/h for a slope [slope] (rise over run, not
     * percent), fastest on a slight descent. Off a path Tobler takes 3/5 of that.
     */
    fun toblerKmh(slope: Double, offPath: Boolean): Double {
        val v = 6.0 * exp(-3.5 * abs(slope + 0.05))
        return if (offPath) v * 0.6 else v
    }

    /**
     * Bike speed on a section from a steady rider power against gravity, rolling resistance and
     * air drag; capped on descents, and walking pace where the bike is pushed (steps, off path,
     * climbs too steep to ride).
     */
    fun bikeKmh(profile: PlanProfile, gradePct: Double, offPath: Boolean, way: TagClass): Double {
        if (offPath || way == WayTags.STEPS) return PUSH_KMH
        val rider = when (profile) {
            PlanProfile.ROAD_BIKE -> Rider(watts = 160.0, cda = 0.32, crr = 0.005, maxKmh = 55.0)
            PlanProfile.MTB -> Rider(watts = 130.0, cda = 0.55, crr = 0.012, maxKmh = 35.0)
            else -> Rider(watts = 120.0, cda = 0.50, crr = 0.007, maxKmh = 40.0)
        }
        // Loose ground rolls harder than the profile's usual road.
        val crr = rider.crr * when (way) {
            WayTags.TRACK -> 2.0
            WayTags.PATH, WayTags.FOOTWAY -> 3.0
            else -> 1.0
        }
        val g = gradePct.takeIf { !it.isNaN() } ?: 0.0
        val theta = atan(g / 100.0)
        // Force needed at speed v; the power balance P = v·F(v) is solved by bisection.
        fun power(v: Double) = v * (MASS_KG * G * (sin(theta) + crr * cos(theta)) + 0.5 * RHO * rider.cda * v * v)
        var lo = 0.0
        var hi = 40.0
        if (power(hi) < rider.watts) return rider.maxKmh
        repeat(60) {
            val mid = (lo + hi) / 2
            if (power(mid) < rider.watts) lo = mid else hi = mid
        }
        val kmh = lo * 3.6
        return kmh.coerceIn(PUSH_KMH, rider.maxKmh)
    }

    /** Typical car speed by road class. */
    fun carKmh(way: TagClass): Double = when (way) {
        WayTags.MAJOR -> 80.0
        WayTags.MINOR -> 40.0
        WayTags.TRACK -> 15.0
        WayTags.FERRY -> 15.0
        WayTags.DRAWN, WayTags.OFF_PATH -> 30.0
        else -> 50.0
    }

    private class Rider(val watts: Double, val cda: Double, val crr: Double, val maxKmh: Double)

    /** Rider and bike together. */
    private const val MASS_KG = 90.0
    private const val G = 9.81
    private const val RHO = 1.2
    private const val PUSH_KMH = 4.0
}
