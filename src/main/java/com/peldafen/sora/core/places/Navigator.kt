/*
 * Builds a navigation snapshot from the current position, optional speed and track toward a
 * target, following the target's path when it has two or more points and a straight line
 * otherwise. On a path, info projects the position onto it, aims at a point 50 m further along
 * through pointAt, and assembles the remaining route with vertexesAfter.
 */
package com.peldafen.sora.core.places

import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import kotlin.math.cos

object Navigator {

    const val ARRIVAL_M = 30.0
    const val LOOKAHEAD_M = 50.0

    fun info(
        me: GeoPoint,
        speedMps: Double?,
        trackDeg: Double?,
        target: NavTarget,
    ): NavInfo {
        val directM = GeoMath.distanceM(me, target.point)
        val arrived = directM <= ARRIVAL_M
        // Speeds of 0.5 m/s or less count as stopped, so there is no ETA or VMG.
        val moving = speedMps != null && speedMps > 0.5

        if (target.path.size >= 2) {
            // Con percorso: guida lungo i vertici rimanenti.
            val proj = PlaceStatsCalculator.distanceAlong(target.path, me)
                ?: (0.0 to directM)
            val along = proj.first
            val xtk = proj.second
            val total = PlaceStatsCalculator.pathLength(target.path, false)
            val remainingM = (total - along).coerceAtLeast(0.0)

            // Punto a "lookahead" sul percorso per stimare la direzione da seguire.
            val lookM = (along + LOOKAHEAD_M).coerceAtMost(total)
            val aim = pointAt(target.path, lookM)
            val remaining = listOf(pointAt(target.path, along)) + vertexesAfter(target.path, along)

            val vmg = if (moving && trackDeg != null) {
                // Closing speed toward the lookahead point, for example 2 m/s with a 60° offset
                // gives 1 m/s.
                speedMps!! * cos(Math.toRadians(trackDeg - GeoMath.bearingDeg(me, aim)))
            } else null

            return NavInfo(
                distanceM = remainingM + xtk,
                directM = directM,
                bearingDeg = GeoMath.bearingDeg(me, aim),
                etaS = if (moving) Math.round((remainingM + xtk) / speedMps!!) else null,
                vmgMps = vmg,
                crossTrackM = xtk,
                remainingPath = remaining,
                arrived = arrived || (remainingM < ARRIVAL_M && xtk < 60.0),
            )
        }

        // Senza percorso: rotta in linea d'aria verso il target.
        val bearing = GeoMath.bearingDeg(me, target.point)
        val vmg = if (moving && trackDeg != null) {
            speedMps!! * cos(Math.toRadians(trackDeg - bearing))
        } else null
        // The ETA uses VMG rather than raw speed, and only above 0.3 m/s.
        val eta = if (vmg != null && vmg > 0.3) Math.round(directM / vmg) else null
        return NavInfo(
            distanceM = directM,
            directM = directM,
            bearingDeg = bearing,
            etaS = eta,
            vmgMps = vmg,
            crossTrackM = null,
            remainingPath = emptyList(),
            arrived = arrived,
        )
    }

    /** Punto a distanza cumulata [s] lungo il percorso. */
    fun pointAt(path: List<GeoPoint>, s: Double): GeoPoint {
        // Expects a non-empty path.
        if (s <= 0.0) return path.first()
        var acc = 0.0
        for (i in 1 until path.size) {
            val d = GeoMath.distanceM(path[i - 1], path[i])
            if (acc + d >= s) {
                if (d == 0.0) return path[i]
                val b = GeoMath.bearingDeg(path[i - 1], path[i])
                // Interpolates inside the segment: with 100 m segments and s=150, it returns the
                // point 50 m past path[1].
                return GeoMath.destination(path[i - 1], b, s - acc)
            }
            acc += d
        }
        // A distance beyond the path length clamps to the end.
        return path.last()
    }

    private fun vertexesAfter(path: List<GeoPoint>, s: Double): List<GeoPoint> {
        val out = ArrayList<GeoPoint>()
        var acc = 0.0
        for (i in 1 until path.size) {
            acc += GeoMath.distanceM(path[i - 1], path[i])
            // A vertex exactly at s is excluded, because the projected point already opens the
            // list.
            if (acc > s) out.add(path[i])
        }
        return out
    }

    /** Delta -180..+180 tra prora barca e rilevamento target (+ = a dritta). */
    fun relative(headingDeg: Double, bearingDeg: Double): Double =
        (bearingDeg - headingDeg + 540.0) % 360.0 - 180.0
}
