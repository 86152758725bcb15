package com.peldafen.sora.core.calc

import java.lang.Math.toDegrees
import java.lang.Math.toRadians
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GeoMath {
    private const val EARTH_RADIUS_M = 6_371_000.0

    fun distanceM(a: GeoPoint, b: GeoPoint): Double = distanceM(a.lat, a.lon, b.lat, b.lon)

    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = toRadians(lat2 - lat1)
        val dLon = toRadians(lon2 - lon1)
        val h = sin(dLat / 2).pow(2) +
            cos(toRadians(lat1)) * cos(toRadians(lat2)) * sin(dLon / 2).pow(2)
        // Rounding can push h slightly above 1. Clamping it keeps asin from returning NaN.
        return 2 * EARTH_RADIUS_M * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** Initial bearing in degrees [0, 360) from a to b. */
    fun bearingDeg(a: GeoPoint, b: GeoPoint): Double {
        val lat1 = toRadians(a.lat)
        val lat2 = toRadians(b.lat)
        val dLon = toRadians(b.lon - a.lon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 returns (−180, 180]. Adding 360 and taking the remainder maps this to [0, 360).
        return (toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /** Destination point travelling [distanceM] meters from [from] along [bearingDeg]. */
    fun destination(from: GeoPoint, bearingDeg: Double, distanceM: Double): GeoPoint {
        val d = distanceM / EARTH_RADIUS_M
        val brng = toRadians(bearingDeg)
        val lat1 = toRadians(from.lat)
        val lon1 = toRadians(from.lon)
        val lat2 = asin(sin(lat1) * cos(d) + cos(lat1) * sin(d) * cos(brng))
        val lon2 = lon1 + atan2(
            sin(brng) * sin(d) * cos(lat1),
            cos(d) - sin(lat1) * sin(lat2),
        )
        // This wraps longitude into [−180, 180). For example, 190 gives (730 % 360) − 180 = −170.
        return GeoPoint(toDegrees(lat2), (toDegrees(lon2) + 540.0) % 360.0 - 180.0)
    }

    // --- Polygon ---

    /** True if [p] is inside [polygon] (ray-casting, planar approx — fine for DZ-sized areas). */
    fun contains(polygon: List<GeoPoint>, p: GeoPoint): Boolean {
        if (polygon.size < 3) return false
        var inside = false
        // j starts at the last vertex so the first edge closes the ring.
        var j = polygon.lastIndex
        for (i in polygon.indices) {
            val pi = polygon[i]
            val pj = polygon[j]
            // An edge counts only if it straddles p's latitude. That also guarantees pj.lat ≠
            // pi.lat, so the division below never divides by zero.
            if (((pi.lat > p.lat) != (pj.lat > p.lat)) &&
                (p.lon < (pj.lon - pi.lon) * (p.lat - pi.lat) / (pj.lat - pi.lat) + pi.lon)
            ) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    /**
     * Minimum distance from [p] to the [polygon] BOUNDARY in meters; 0 if p is inside. For fewer than
     * 3 vertices this is the distance to the nearest vertex. Planar equirectangular projection around
     * p — accurate enough for on-DZ entities.
     */
    fun distanceToPolygonM(polygon: List<GeoPoint>, p: GeoPoint): Double {
        // An empty polygon reads as infinitely far away.
        if (polygon.isEmpty()) return Double.MAX_VALUE
        if (polygon.size < 3) {
            // With one or two vertices this is the great-circle distance to the nearest vertex,
            // not to the segment between them.
            return polygon.drop(1).fold(distanceM(polygon[0], p)) { acc, v -> minOf(acc, distanceM(v, p)) }
        }
        if (contains(polygon, p)) return 0.0
        val cosLat = cos(toRadians(p.lat))
        // Projection is centred on p, with longitude scaled by cos(lat), so p is at the origin.
        fun mx(lon: Double) = toRadians(lon - p.lon) * cosLat * EARTH_RADIUS_M
        fun my(lat: Double) = toRadians(lat - p.lat) * EARTH_RADIUS_M
        var best = Double.MAX_VALUE
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[(i + 1) % polygon.size]
            val ax = mx(a.lon); val ay = my(a.lat); val bx = mx(b.lon); val by = my(b.lat)
            val dx = bx - ax; val dy = by - ay
            val len2 = dx * dx + dy * dy
            // t is where the origin projects onto the edge. A repeated vertex gives a zero-length
            // edge, which falls back to a.
            val t = if (len2 == 0.0) 0.0 else ((-ax) * dx + (-ay) * dy) / len2   // p = origin
            val tc = t.coerceIn(0.0, 1.0)
            val cx = ax + tc * dx; val cy = ay + tc * dy
            best = minOf(best, sqrt(cx * cx + cy * cy))
        }
        return best
    }

    /** Simple vertex average centroid (good enough for markers on a DZ-sized area). */
    fun centroid(polygon: List<GeoPoint>): GeoPoint? {
        if (polygon.isEmpty()) return null
        val lat = polygon.map { it.lat }.average()
        val lon = polygon.map { it.lon }.average()
        return GeoPoint(lat, lon)
    }
}
