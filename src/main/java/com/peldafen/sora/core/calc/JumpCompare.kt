/*
 * Turns a jump's track into series re-based to seconds since exit, and into phase metrics for
 * comparing jumps. series drops the points before Trajectory.exitIndex and clamps height, fall
 * rate and ground speed at zero. valueAt reads such a series at any time within its range. stats
 * combines the Trajectory summary, the track's CANOPY phase tags and the jump's logged values:
 * exit and deploy heights prefer the summary, while freefall time, max fall rate and canopy time
 * prefer the logged values.
 */
package com.peldafen.sora.core.calc

import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.TrackPointEntity

/**
 * Cross-jump comparison maths.
 */
object JumpCompare {

    /** A jump's series from exit on, re-based to seconds since exit (x=0). */
    data class Series(
        val seconds: List<Double>,
        val heightM: List<Double>,       // AGL
        val fallRateMps: List<Double>,   // ≥0
        val groundSpeedMps: List<Double>
    )

    fun series(track: List<TrackPointEntity>): Series {
        /**
         * With fewer than two points, an empty Series is returned without calling exitIndex.
         */
        if (track.size < 2) return Series(emptyList(), emptyList(), emptyList(), emptyList())
        val exit = Trajectory.exitIndex(track)
        val t0 = track[exit].timeMillis
        val pts = track.drop(exit)
        /**
         * Fall rate is negated vertical speed, so -50 m/s becomes 50 and climbing points become 0.
         */
        return Series(
            seconds = pts.map { (it.timeMillis - t0) / 1000.0 },
            heightM = pts.map { it.aglM.coerceAtLeast(0.0) },
            fallRateMps = pts.map { (-it.verticalSpeedMps).coerceAtLeast(0.0) },
            groundSpeedMps = pts.map { it.groundSpeedMps.coerceAtLeast(0.0) }
        )
    }

    /** Linear interpolation of [ys] at [x] over sorted [xs]; null outside range. */
    fun valueAt(xs: List<Double>, ys: List<Double>, x: Double): Double? {
        if (xs.isEmpty() || x < xs.first() || x > xs.last()) return null
        var lo = 0
        var hi = xs.lastIndex
        // The search keeps xs[lo] <= x <= xs[hi]; for xs [0,1,2] and x=1.5 it ends at lo=1, hi=2
        // and returns the midpoint of ys[1] and ys[2].
        while (hi - lo > 1) {
            val mid = (lo + hi) / 2
            if (xs[mid] <= x) lo = mid else hi = mid
        }
        val span = xs[hi] - xs[lo]
        // Equal neighbouring times give a zero span, so the left value is returned instead of
        // dividing by zero.
        if (span <= 0) return ys[lo]
        return ys[lo] + (ys[hi] - ys[lo]) * (x - xs[lo]) / span
    }

    /** Phase metrics of a jump, from its track and its logged values. */
    data class Stats(
        val exitHeightM: Double?,
        val deployHeightM: Double?,
        val freefallS: Double?,
        val avgFallRateMps: Double?,
        val maxFallRateMps: Double?,
        val canopyS: Double?,
        val horizontalM: Double?,
        val freefallGlide: Double?,
        val canopyGlide: Double?,
        val landingToTargetM: Double?
    )

    fun stats(jump: JumpEntity, track: List<TrackPointEntity>): Stats {
        val summary = Trajectory.summarize(Trajectory.sideView(track))
        val series = series(track)

        /**
         * This is -1 when no point is tagged CANOPY, which disables the track-based freefall and
         * canopy times.
         */
        val canopy = track.indexOfFirst { it.phase == "CANOPY" }
        val exit = if (track.size >= 2) Trajectory.exitIndex(track) else -1
        /**
         * Freefall covers exit up to, but not including, the first canopy point; it is empty if
         * canopy is missing or comes before exit.
         */
        val freefallPts = if (canopy > exit && exit >= 0) track.subList(exit, canopy) else emptyList()
        val ff = freefallPts.map { -it.verticalSpeedMps }
        /**
         * Only samples falling faster than 5 m/s enter the average, which excludes slow samples
         * near exit.
         */
        val ffSustained = ff.filter { it > 5.0 }

        /**
         * Logged altitudes are in feet and are divided by 3.28084, so 13000 ft gives about 3962 m.
         */
        return Stats(
            exitHeightM = summary?.exitHeightM ?: jump.exitAltitudeFt?.div(3.28084),
            deployHeightM = summary?.deployHeightM ?: jump.deployAltitudeFt?.div(3.28084),
            freefallS = when {
                jump.freefallSeconds != null -> jump.freefallSeconds!!.toDouble()
                canopy > exit && exit >= 0 ->
                    (track[canopy].timeMillis - track[exit].timeMillis) / 1000.0
                else -> null
            },
            avgFallRateMps = if (ffSustained.isEmpty()) null else ffSustained.average(),
            maxFallRateMps = jump.maxDescentRateMps ?: series.fallRateMps.maxOrNull(),
            canopyS = jump.canopySeconds?.toDouble() ?: if (canopy >= 0)
                (track.last().timeMillis - track[canopy].timeMillis) / 1000.0 else null,
            horizontalM = summary?.totalDistanceM,
            freefallGlide = summary?.freefallGlide,
            canopyGlide = summary?.canopyGlide,
            landingToTargetM = jump.distanceToTargetM
        )
    }
}
