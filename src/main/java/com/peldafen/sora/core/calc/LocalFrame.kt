package com.peldafen.sora.core.calc

import kotlin.math.cos
import kotlin.math.sin

/** Local flat-earth (ENU) frame around an origin point. */
object LocalFrame {
    private const val M_PER_DEG_LAT = 111_320.0

    /** Project [p] into east/north metres about [origin]. */
    fun toEN(origin: GeoPoint, p: GeoPoint): Pair<Double, Double> {
        val north = (p.lat - origin.lat) * M_PER_DEG_LAT
        // A degree of longitude shrinks with cos(origin latitude); e.g. at 60° it spans about
        // 55,660 m instead of 111,320 m.
        val east = (p.lon - origin.lon) * M_PER_DEG_LAT * cos(Math.toRadians(origin.lat))
        return east to north
    }

    /** Inverse of [toEN]. */
    fun fromEN(origin: GeoPoint, east: Double, north: Double): GeoPoint {
        val lat = origin.lat + north / M_PER_DEG_LAT
        val lon = origin.lon + east / (M_PER_DEG_LAT * cos(Math.toRadians(origin.lat)))
        return GeoPoint(lat, lon)
    }

    /** Unit vector (east, north) for a true-bearing heading in degrees. */
    fun unit(headingDeg: Double): Pair<Double, Double> {
        val r = Math.toRadians(headingDeg)
        // Bearings run clockwise from north, so east takes sin and north takes cos: 90° gives (1,
        // 0).
        return sin(r) to cos(r)
    }
}
