// Shared geometry for the map area's server stand-ins (Overpass, Nominatim, OSRM, elevation, tiles):
// great-circle distance and Web Mercator tile corners, kept apart from the app's own code.
package com.peldafen.sora.stubs

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

internal object GeoStubMath {
    /** Metres between two positions (haversine, mean earth radius). */
    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dp = p2 - p1; val dl = Math.toRadians(lon2 - lon1)
        val a = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        return 2 * 6_371_008.8 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /** Longitude of the west edge of tile column [x] (fractional columns give positions inside). */
    fun tileLon(x: Double, z: Int): Double = x / (1 shl z) * 360.0 - 180.0

    /** Latitude of the north edge of tile row [y] (fractional rows give positions inside). */
    fun tileLat(y: Double, z: Int): Double = Math.toDegrees(atan(sinh(PI * (1 - 2 * y / (1 shl z)))))
}
