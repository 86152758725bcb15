package com.peldafen.sora.core.places.io

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.geo.Coordinates
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import java.util.Locale

/**
 * Minimal ASCII DXF writer.
 *
 * Coordinates are written as planar metres in the WGS84 UTM zone of the first point
 * (zone 31 when there is none). Waypoints become a POINT plus a TEXT label, routes,
 * tracks and areas become POLYLINEs (areas closed). Each place type is its own layer.
 */
internal object Dxf {

    /**
     * Every place is projected into the single UTM zone and hemisphere of the first point of the
     * first place, so distant places come out distorted but share one plane. If the first place
     * has no points, zone 31 is used even when later places have points.
     */
    fun write(places: List<ParsedPlace>): String {
        val sb = StringBuilder()
        val zone = places.firstOrNull()?.points?.firstOrNull()?.let {
            Coordinates.utmZone(it.lat, it.lon)
        } ?: 31
        // Latitude 0 counts as north.
        val south = (places.firstOrNull()?.points?.firstOrNull()?.lat ?: 0.0) < 0

        fun g(code: Int, value: Any) { sb.append(code).append('\n').append(value).append('\n') }
        /** Projects a point to UTM metres in the export zone, shifting the northing to the export hemisphere. */
        fun xy(p: PlacePoint): Pair<Double, Double> {
            // A point that cannot be projected is written at the origin.
            val u = Coordinates.toUtm(GeoPoint(p.lat, p.lon), zone) ?: return 0.0 to 0.0
            // Shifting by the 10,000,000 m false northing keeps both hemispheres on one axis. In a
            // southern export, a point just north of the equator at northing 110 becomes
            // 10,000,110, just above the southern points.
            val n = if (south && p.lat >= 0) u.northing + 10_000_000 else if (!south && p.lat < 0) u.northing - 10_000_000 else u.northing
            return u.easting to n
        }

        g(999, "Sora export - WGS84 UTM zone ${zone}${if (south) "S" else "N"}, metres")
        g(0, "SECTION")
        g(2, "ENTITIES")
        places.forEach { place ->
            val layer = place.type.name
            if (place.type == PlaceType.WAYPOINT) {
                // A waypoint with an empty point list throws here.
                val (x, y) = xy(place.points.first())
                val z = place.points.first().ele ?: 0.0
                g(0, "POINT"); g(8, layer); g(10, f(x)); g(20, f(y)); g(30, f(z))
                g(0, "TEXT"); g(8, layer); g(10, f(x + 5)); g(20, f(y + 5)); g(30, f(z)); g(40, "10"); g(1, ascii(place.name))
            } else {
                // Flag 8 marks a 3D polyline and adding 1 closes it for areas. Group 66 says
                // VERTEX entities follow.
                g(0, "POLYLINE"); g(8, layer); g(66, 1); g(70, if (place.type == PlaceType.AREA) 9 else 8)
                // The POLYLINE header needs its own placeholder point.
                g(10, "0.0"); g(20, "0.0"); g(30, "0.0")
                place.points.forEach { p ->
                    val (x, y) = xy(p)
                    g(0, "VERTEX"); g(8, layer); g(10, f(x)); g(20, f(y)); g(30, f(p.ele ?: 0.0)); g(70, 32)
                }
                g(0, "SEQEND"); g(8, layer)
            }
        }
        g(0, "ENDSEC"); g(0, "EOF")
        return sb.toString()
    }

    /**
     * Locale.US keeps '.' as the decimal separator on every device.
     */
    private fun f(v: Double): String = "%.3f".format(Locale.US, v)
    /**
     * Anything outside printable ASCII becomes '_', so a surrogate pair becomes two underscores.
     */
    private fun ascii(s: String): String = s.map { if (it.code in 32..126) it else '_' }.joinToString("")
}
