package com.peldafen.sora.core.calc

import com.peldafen.sora.core.data.TrackPointEntity
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * Reconstructs a jump's flight path from track points for the side and top views.
 *
 * Everything is measured from EXIT: horizontal distance is the ground path summed
 * point to point from the exit point, heights are AGL clamped at zero. We anchor on
 * the exit point (first FREEFALL point, else the highest recorded point). A preceding
 * CLIMB chain can be included for display.
 */
object Trajectory {

    enum class Phase { CLIMB, FREEFALL, CANOPY, OTHER;
        companion object {
            /**
             * Any unknown phase name maps to OTHER.
             */
            fun of(name: String) = when (name) {
                "CLIMB" -> CLIMB
                "FREEFALL" -> FREEFALL
                "CANOPY" -> CANOPY
                else -> OTHER
            }
        }
    }

    /** Side view point: distance walked from exit (m), AGL height (m). */
    data class SidePoint(
        val distanceM: Double,
        val heightM: Double,
        val phase: Phase,
        /** Seconds after the exit point (negative while climbing). */
        val secondsFromExit: Double
    )

    /** Top view point: meters east/north of exit. */
    data class TopPoint(val eastM: Double, val northM: Double, val phase: Phase)

    data class SideSummary(
        val exitHeightM: Double,
        val deployHeightM: Double?,
        val freefallDistanceM: Double?,
        val canopyDistanceM: Double?,
        val totalDistanceM: Double,
        /** Horizontal flight per meter of vertical freefall (horizontal/vertical). */
        val freefallGlide: Double?,
        /** Horizontal flight per meter of canopy descent (horizontal/vertical). */
        val canopyGlide: Double?
    )

    /** Index of the exit point (= base of the flight analysis). */
    fun exitIndex(points: List<TrackPointEntity>): Int {
        val exit = points.indexOfFirst { it.phase == "FREEFALL" }
        if (exit >= 0) return exit
        /**
         * Without any FREEFALL point the highest AGL point serves as exit; an empty list yields 0.
         */
        return (points.indices.maxByOrNull { points[it].aglM } ?: 0)
    }

    /**
     * Side-view series. FLIGHT distances are measured from exit (index
     * [exitIndex]); when [includeClimb] is set, the climb chain from the first
     * point is included and all distances are shifted so the exit point sits at 0,
     * leaving climb points at negative distances.
     */
    fun sideView(points: List<TrackPointEntity>, includeClimb: Boolean = false): List<SidePoint> {
        if (points.size < 2) return emptyList()
        val exit = exitIndex(points)
        val exitTime = points[exit].timeMillis
        val start = if (includeClimb) 0 else exit

        var walked = 0.0
        val series = ArrayList<SidePoint>(points.size - start)
        for (i in start until points.size) {
            val p = points[i]
            if (i > start) {
                val prev = points[i - 1]
                // Distance is the summed ground path, not the straight line from exit.
                walked += GeoMath.distanceM(prev.latitude, prev.longitude, p.latitude, p.longitude)
            }
            series.add(
                SidePoint(
                    distanceM = walked,
                    heightM = max(0.0, p.aglM),
                    phase = Phase.of(p.phase),
                    secondsFromExit = (p.timeMillis - exitTime) / 1000.0
                )
            )
        }
        // Series indices match point indices only here, because includeClimb makes start 0; with
        // exit at 0 nothing precedes it and no shift is needed.
        if (includeClimb && exit > 0) {
            // Shift distances so the exit point sits at 0; climb points end up negative.
            val shift = series[exit].distanceM
            return series.map {
                it.copy(distanceM = it.distanceM - shift)
            }
        }
        return series
    }

    fun summarize(side: List<SidePoint>): SideSummary? {
        if (side.size < 2) return null
        // Climb points have negative seconds, so the first non-negative one is the exit point.
        val exit = side.firstOrNull { it.secondsFromExit >= 0 } ?: side.first()
        val deploy = side.firstOrNull { it.phase == Phase.CANOPY && it.secondsFromExit >= 0 }
        val last = side.last()

        val ffDist = deploy?.let { it.distanceM - exit.distanceM }
        val ffDrop = deploy?.let { exit.heightM - it.heightM }
        val canDist = deploy?.let { last.distanceM - it.distanceM }
        val canDrop = deploy?.let { it.heightM - last.heightM }

        // Glide ratios need more than 50 m of drop, so a near-zero drop cannot inflate them; e.g.
        // 1200 m covered over 3000 m of drop gives 0.4.
        return SideSummary(
            exitHeightM = exit.heightM,
            deployHeightM = deploy?.heightM,
            freefallDistanceM = ffDist,
            canopyDistanceM = canDist,
            totalDistanceM = last.distanceM - exit.distanceM,
            freefallGlide = if (ffDist != null && ffDrop != null && ffDrop > 50) ffDist / ffDrop else null,
            canopyGlide = if (canDist != null && canDrop != null && canDrop > 50) canDist / canDrop else null
        )
    }

    /** Top view from exit; climb excluded unless [includeClimb]. */
    fun topView(points: List<TrackPointEntity>, includeClimb: Boolean = false): List<TopPoint> {
        if (points.size < 2) return emptyList()
        val exit = exitIndex(points)
        val exitLat = points[exit].latitude
        val exitLon = points[exit].longitude
        // Flat projection around exit with a 6.371E6 m radius; longitude is scaled by
        // cos(latitude), so 0.001° at 60° latitude is about 55.6 m east.
        val cosLat = cos(Math.toRadians(exitLat))
        val start = if (includeClimb) 0 else exit
        return points.subList(start, points.size).map { p ->
            TopPoint(
                eastM = Math.toRadians(p.longitude - exitLon) * cosLat * 6.371E6,
                northM = 6.371E6 * Math.toRadians(p.latitude - exitLat),
                phase = Phase.of(p.phase)
            )
        }
    }

    /** Even downsampling to at most [max] points. */
    fun <T> thin(list: List<T>, max: Int): List<T> {
        // A max below 2 leaves no span to divide, so the list is returned whole.
        if (list.size <= max || max < 2) return list
        // Example: 101 points thinned to 11 gives step 10, picking indices 0, 10, ..., 100, so
        // first and last are kept.
        val step = (list.size - 1).toDouble() / (max - 1)
        val out = ArrayList<T>(max)
        for (i in 0 until max) out.add(list[min((i * step).toInt(), list.lastIndex)])
        return out
    }
}
