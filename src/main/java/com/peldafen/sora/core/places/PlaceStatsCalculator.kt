/*
 * Builds the statistics card for a placemark's points, plus chart series and a track-projection
 * helper. compute drives the card, calling pathLength, area and gainLoss; elevationProfile,
 * speedProfile and distanceAlong stand alone. Every function works only on the lists passed in and
 * keeps no state. Only timestamped points feed timing and speed figures, and only points with an
 * elevation feed altitude figures. Horizontal distances come from GeoMath.distanceM, while area
 * and projection use a sphere of radius R.
 */
package com.peldafen.sora.core.places

import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

object PlaceStatsCalculator {
    /** Segments slower than this (m/s) count as stationary. */
    const val MOVING_MPS = 0.5

    /** Trailing speed window (s). */
    const val SPEED_WINDOW_S = 5

    /** Minimum elevation change (m) that counts toward gain/loss. */
    const val ELE_HYSTERESIS_M = 3.0

    /** Earth radius (m). */
    private const val R = 6_371_000.0

    /** Computes the full PlaceStats card for a placemark's points. */
    fun compute(type: PlaceType, pts: List<PlacePoint>): PlaceStats {
        val geo = pts.map { it.geo }
        val isClosed = type == PlaceType.AREA
        // Length is always the open path, even for areas; the closing edge is counted only in
        // perimeterM.
        val length = pathLength(geo, closed = false)
        val distance3D = pts
            .zipWithNext()
            .fold(0.0) { acc, (a, b) ->
                val horizontal = GeoMath.distanceM(a.geo, b.geo)
                // If either end lacks an elevation, the segment adds only its horizontal distance.
                val vertical = if (a.ele != null && b.ele != null) b.ele - a.ele else 0.0
                acc + sqrt(horizontal * horizontal + vertical * vertical)
            }

        // Hysteresis smoother over cumulative climb: sub-3 m elevation jitter doesn't
        // accrue as gain or loss.
        val elevations = pts.mapNotNull { it.ele }
        val (gain, loss) = gainLoss(elevations)

        val t0 = pts.firstNotNullOfOrNull { it.t }
        val t1 = pts.lastOrNull { it.t != null }?.t
        // Duration needs a later last timestamp than first; equal or reversed times give null, and
        // the difference is divided by 1000 to get seconds.
        val durationS = if (t0 != null && t1 != null && t1 > t0) (t1 - t0) / 1000 else null

        // Flight metrics need timestamped points.
        var flightTime = 0L
        var hDistance = 0.0
        var maxHSpeed: Double? = null
        var maxClimb: Double? = null
        var maxSink: Double? = null
        val timed = pts.filter { it.t != null }
        if (timed.size >= 2) {
            // Gated raw: per-segment moving time + distance (noise rejection).
            for (i in 1 until timed.size) {
                val dt = (timed[i].t!! - timed[i - 1].t!!) / 1000.0
                // Duplicate or out-of-order timestamps give non-positive dt and are skipped.
                if (dt <= 0) continue
                val segDistance = GeoMath.distanceM(timed[i - 1].geo, timed[i].geo)
                // A segment counts as moving at 0.5 m/s or more: 10 m in 4 s (2.5 m/s) is counted,
                // 1 m in 4 s (0.25 m/s) is not. Each counted dt is truncated to whole seconds.
                if (segDistance / dt >= MOVING_MPS) {
                    flightTime += dt.toLong()
                    hDistance += segDistance
                }
            }
            // Windowed peaks: trailing SPEED_WINDOW_S average.
            var lo = 0
            for (hi in timed.indices) {
                // Advances lo to the latest start whose window still spans at least
                // SPEED_WINDOW_S. For times 0, 2, 4, 6, 8 s and hi at 8 s, lo moves to 2 s
                // (8−2=6), then stops because 8−4=4, so dt is 6 s.
                while (lo < hi && (timed[hi].t!! - timed[lo + 1].t!!) / 1000.0 >= SPEED_WINDOW_S) lo++
                val dt = (timed[hi].t!! - timed[lo].t!!) / 1000.0
                // Windows under SPEED_WINDOW_S, such as those at the start of the track, give no
                // peak.
                if (dt < SPEED_WINDOW_S) continue
                var d = 0.0
                // Speed uses the path distance through the window, not the straight line between
                // its ends.
                for (i in lo + 1..hi) d += GeoMath.distanceM(timed[i - 1].geo, timed[i].geo)
                maxHSpeed = maxOf(maxHSpeed ?: 0.0, d / dt)
                val e0 = timed[lo].ele
                val e1 = timed[hi].ele
                // Vertical speed uses only the window's end elevations. A zero vSpeed falls to the
                // sink branch and records 0.
                if (e0 != null && e1 != null) {
                    val vSpeed = (e1 - e0) / dt
                    if (vSpeed > 0) maxClimb = maxOf(maxClimb ?: 0.0, vSpeed)
                    else maxSink = maxOf(maxSink ?: 0.0, -vSpeed)
                }
            }
        }

        // Area and perimeter are reported only for AREA placemarks with at least three points.
        val areaSqM = if (isClosed && geo.size >= 3) area(geo) else null
        val perimeterM = if (isClosed && geo.size >= 3) pathLength(geo, closed = true) else null
        val minAlt = elevations.minOrNull()
        val maxAlt = elevations.maxOrNull()
        val flightTimeS = if (timed.size >= 2) flightTime else null
        val avgSpeed = if (durationS != null && durationS > 0) {
            // Average speed divides the timed-path distance by the whole duration, stationary time
            // included.
            timedLength(timed) / durationS
        } else {
            null
        }
        // Moving speed pairs the gated distance with the gated whole seconds.
        val avgHSpeed = if (flightTime > 0) hDistance / flightTime else null
        return PlaceStats(
            points = pts.size,
            lengthM = length,
            length3dM = distance3D,
            areaM2 = areaSqM,
            perimeterM = perimeterM,
            minEleM = minAlt,
            maxEleM = maxAlt,
            gainM = gain.takeIf { elevations.size >= 2 },
            lossM = loss.takeIf { elevations.size >= 2 },
            startTime = t0,
            endTime = t1,
            durationS = durationS,
            movingS = flightTimeS,
            avgSpeedMps = avgSpeed,
            movingSpeedMps = avgHSpeed,
            maxSpeedMps = maxHSpeed,
            maxClimbMps = maxClimb,
            maxDescentMps = maxSink,
        )
    }

    /** Sum of segment lengths over the timed subsequence (avg-speed numerator). */
    private fun timedLength(timed: List<PlacePoint>): Double =
        timed.zipWithNext().fold(0.0) { acc, (a, b) -> acc + GeoMath.distanceM(a.geo, b.geo) }

    fun pathLength(pts: List<GeoPoint>, closed: Boolean): Double {
        if (pts.size < 2) return 0.0
        var sum = pts.zipWithNext().fold(0.0) { acc, (a, b) -> acc + GeoMath.distanceM(a, b) }
        // The closing edge is skipped when the ring already ends on its first point.
        if (closed && pts.size >= 3 && pts.first() != pts.last()) {
            sum += GeoMath.distanceM(pts.last(), pts.first())
        }
        return sum
    }

    /** Spherical polygon area (m²); a duplicated closing point is ignored. */
    fun area(pts: List<GeoPoint>): Double {
        // A ring whose last point repeats its first would otherwise add a zero-length edge.
        val ring = if (pts.first() == pts.last()) pts.dropLast(1) else pts
        if (ring.size < 3) return 0.0
        var sum = 0.0
        for (i in ring.indices) {
            val a = ring[i]
            val b = ring[(i + 1) % ring.size]
            // Each edge adds its longitude change times (2 + sin latA + sin latB). The sum is
            // scaled by R²/2, and abs makes winding direction irrelevant.
            sum += Math.toRadians(b.lon - a.lon) *
                (2 + sin(Math.toRadians(a.lat)) + sin(Math.toRadians(b.lat)))
        }
        return abs(sum * R * R / 2.0)
    }

    /** (gain, loss): only changes of at least [ELE_HYSTERESIS_M] from the last counted
     *  elevation count — sub-threshold jitter adds nothing. (null, null) for fewer than two. */
    fun gainLoss(eles: List<Double>): Pair<Double?, Double?> {
        if (eles.size < 2) return null to null
        var gain = 0.0
        var loss = 0.0
        // The reference moves only when a change is counted. For 100, 102, 104, 101: 104 gives
        // gain 4, then 101−104 = −3 gives loss 3.
        var refAlt = eles[0]
        for (e in eles.drop(1)) {
            val delta = e - refAlt
            when {
                delta >= ELE_HYSTERESIS_M -> {
                    gain += delta
                    refAlt = e
                }
                delta <= -ELE_HYSTERESIS_M -> {
                    loss -= delta
                    refAlt = e
                }
            }
        }
        return gain to loss
    }

    /** Points with elevation → (cumulative distance m, alt m) profile series. */
    fun elevationProfile(pts: List<PlacePoint>): List<ProfilePoint> {
        var dist = 0.0
        val out = ArrayList<ProfilePoint>(pts.size)
        pts.forEachIndexed { i, p ->
            if (i > 0) dist += GeoMath.distanceM(pts[i - 1].geo, p.geo)
            p.ele?.let { out.add(ProfilePoint(x = dist, y = it, index = i)) }
        }
        return out
    }

    /** Trailing-SPEED_WINDOW_S h-speed (m/s) by elapsed seconds. */
    fun speedProfile(pts: List<PlacePoint>): List<ProfilePoint> {
        // Holds indices into pts, so each output index refers to the original list.
        val timed = pts.indices.filter { pts[it].t != null }
        if (timed.size < 2) return emptyList()
        val t0 = pts[timed[0]].t!!
        val out = ArrayList<ProfilePoint>(timed.size)
        var lo = 0
        for (hi in 1 until timed.size) {
            // Unlike compute, lo stops at hi−1 so every window keeps at least one segment, and
            // windows shorter than SPEED_WINDOW_S are still emitted.
            while (lo < hi - 1 && (pts[timed[hi]].t!! - pts[timed[lo + 1]].t!!) / 1000.0 >= SPEED_WINDOW_S) lo++
            val dt = (pts[timed[hi]].t!! - pts[timed[lo]].t!!) / 1000.0
            if (dt <= 0) continue
            var d = 0.0
            for (i in lo + 1..hi) d += GeoMath.distanceM(pts[timed[i - 1]].geo, pts[timed[i]].geo)
            // x is the elapsed seconds since the first timestamped point.
            out.add(ProfilePoint((pts[timed[hi]].t!! - t0) / 1000.0, d / dt, timed[hi]))
        }
        return out
    }

    /** Projects [p] onto the polyline: (cumulative distance along track m, off-track distance m). */
    fun distanceAlong(path: List<GeoPoint>, p: GeoPoint): Pair<Double, Double>? {
        if (path.size < 2) return null
        var alongBefore = 0.0
        var bestOff = Double.MAX_VALUE
        var bestAlong = 0.0
        for (i in 1 until path.size) {
            val a = path[i - 1]
            val b = path[i]
            val segLen = GeoMath.distanceM(a, b)
            // Projects the segment locally onto a flat plane, scaling longitude by the cosine of
            // a's latitude.
            val cosLat = cos(Math.toRadians(a.lat))
            val abx = Math.toRadians(b.lon - a.lon) * cosLat * R
            val aby = Math.toRadians(b.lat - a.lat) * R
            val apx = Math.toRadians(p.lon - a.lon) * cosLat * R
            val apy = Math.toRadians(p.lat - a.lat) * R
            val len2 = abx * abx + aby * aby
            // t is clamped so the nearest point stays on the segment; a zero-length segment
            // projects onto a.
            val t = if (len2 == 0.0) 0.0 else ((apx * abx + apy * aby) / len2).coerceIn(0.0, 1.0)
            val dx = apx - t * abx
            val dy = apy - t * aby
            val off = sqrt(dx * dx + dy * dy)
            // A strictly smaller offset wins, so the earliest segment is kept on ties.
            if (off < bestOff) {
                bestOff = off
                // Along distance scales the GeoMath segment length by the planar fraction t.
                bestAlong = alongBefore + t * segLen
            }
            alongBefore += segLen
        }
        return bestAlong to bestOff
    }
}
