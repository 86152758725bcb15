/*
 * Builds map grid overlays from a viewport's north, south, east and west bounds. latLon lays
 * graticule lines at a step chosen from a fixed ladder of degree fractions. utm projects the
 * viewport corners and centre into one UTM zone, picks a metre step, and samples each grid line
 * back into lat/lon points. Both methods wrap every line with GeoJson.line and the shared style
 * from props, then return GeoJson.collection; no state is kept between calls.
 */
package com.peldafen.sora.core.maps

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.geo.Coordinates
import com.peldafen.sora.core.geo.Utm
import kotlinx.serialization.json.JsonObject
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * Grid overlays computed from the current viewport.
 *
 * Returns a GeoJSON FeatureCollection string; each line carries its text in the `label`
 * property. The UTM grid is limited to within one zone so northing/easting are monotonic
 * and contour cleanly; at wider views it returns empty.
 */
object GridLines {

    private const val COLOR = "#212121"

    // Minute and second steps written as fractions of a degree.
    private val LATLON_STEPS = doubleArrayOf(
        30.0, 10.0, 5.0, 2.0, 1.0, 0.5, 0.25, 1.0 / 6.0,
        1.0 / 12.0, 1.0 / 30.0, 1.0 / 60.0, 1.0 / 120.0, 1.0 / 240.0, 1.0 / 360.0, 1.0 / 720.0,
    )
    private val UTM_STEPS = doubleArrayOf(100_000.0, 50_000.0, 10_000.0, 5_000.0, 1_000.0, 500.0, 100.0)

    fun latLon(north: Double, south: Double, east: Double, west: Double): String {
        val n = north.coerceAtMost(85.0)
        val s = south.coerceAtLeast(-85.0)
        // A view crossing the antimeridian has east below west, e.g. west 170, east -170 gives
        // -170 + 360 - 170 = 20 degrees.
        val spanLon = if (east >= west) east - west else east + 360.0 - west
        val span = max(n - s, spanLon)
        // Finest step that still gives at most 10 lines across the view.
        val step = LATLON_STEPS.lastOrNull { span / it <= 10.0 } ?: LATLON_STEPS.first()
        val lines = ArrayList<JsonObject>()
        // Horizontal lines (constant latitude).
        var lat = ceil((s / step)) * step
        while (lat <= n) {
            lines.add(GeoJson.line(listOf(GeoPoint(lat, west), GeoPoint(lat, west + spanLon)), props(dms(lat, step, 'N', 'S'))))
            lat += step
        }
        // Vertical lines (constant longitude); labels use the longitude normalized to -180..180.
        var lon = ceil((west / step)) * step
        while (lon <= west + spanLon) {
            // Lines stay at the unwrapped longitude so they run continuously past 180; only the
            // label wraps, e.g. 190 gives 730 % 360 - 180 = -170.
            val norm = ((lon + 540.0) % 360.0) - 180.0
            lines.add(GeoJson.line(listOf(GeoPoint(s, lon), GeoPoint(n, lon)), props(dms(norm, step, 'E', 'W'))))
            lon += step
        }
        return GeoJson.collection(lines)
    }

    fun utm(north: Double, south: Double, east: Double, west: Double): String {
        // Views taller than 6 degrees, wider than 8, or reaching past 84N or 80S get an empty
        // collection.
        if (north - south > 6.0 || abs(east - west) > 8.0 || north > 84.0 || south < -80.0) return GeoJson.EMPTY
        val center = GeoPoint((north + south) / 2.0, (east + west) / 2.0)
        val zone = Coordinates.utmZone(center.lat, center.lon)
        // The centre's hemisphere and zone are used for every conversion below, including corners
        // on the other side.
        val isNorth = center.lat >= 0
        val probes = listOf(
            GeoPoint(north, west), GeoPoint(north, east), GeoPoint(south, west), GeoPoint(south, east), center,
        ).mapNotNull { Coordinates.toUtm(it, zone) }
        // If toUtm yields null for any probe, no grid is drawn.
        if (probes.size < 5) return GeoJson.EMPTY

        val minE = probes.minOf { it.easting }; val maxE = probes.maxOf { it.easting }
        val minN = probes.minOf { it.northing }; val maxN = probes.maxOf { it.northing }
        val span = max(maxE - minE, maxN - minN)
        // Example: a 30 km span takes 5,000 m (6 lines), since 1,000 m would give 30; spans over
        // 1,200 km have no step and return empty.
        val step = UTM_STEPS.lastOrNull { span / it <= 12.0 } ?: return GeoJson.EMPTY

        val lines = ArrayList<JsonObject>()
        // Each line is sampled at 17 evenly spaced points so its curve in lat/lon is followed.
        val samples = 0..16
        // Vertical (constant easting): vary northing.
        var e = ceil(minE / step) * step
        while (e <= maxE) {
            val pts = samples.map {
                val northing = minN + (maxN - minN) * it / 16.0
                Coordinates.fromUtm(zone, isNorth, e, northing)
            }
            lines.add(GeoJson.line(pts, props("${label(e, step)} E")))
            e += step
        }
        // Horizontal (constant northing): vary easting.
        var nn = ceil(minN / step) * step
        while (nn <= maxN) {
            val pts = samples.map {
                val easting = minE + (maxE - minE) * it / 16.0
                Coordinates.fromUtm(zone, isNorth, easting, nn)
            }
            lines.add(GeoJson.line(pts, props("${label(nn, step)} N")))
            nn += step
        }
        return GeoJson.collection(lines)
    }

    private fun props(label: String) = mapOf("color" to COLOR, "width" to 1, "opacity" to 0.55, "label" to label, "textSize" to 11)

    /**
     * Coarse steps are truncated to whole km, e.g. 452,000 gives "452 km"; finer steps keep one
     * decimal, e.g. 452,500 gives "452.5 km".
     */
    private fun label(v: Double, step: Double): String =
        if (step >= 1_000.0) "%d km".format(Locale.US, floor(v / 1_000.0).toLong())
        else "%.1f km".format(Locale.US, v / 1_000.0)

    private fun dms(v: Double, step: Double, posHem: Char, negHem: Char): String {
        val a = abs(v)
        val hem = if (v >= 0) posHem else negHem
        // The tiny offset lets a value just under a whole degree after repeated step additions
        // floor to that degree.
        val deg = floor(a + 1e-9).toInt()
        val totalSec = Math.round((a - deg) * 3600.0).toInt()
        // Example: v = -12.5 with step 0.5 gives deg 12, totalSec 1800, so "12°30′S".
        return when {
            step >= 1.0 -> "$deg°$hem"
            step >= 1.0 / 60.0 -> "%d°%02d′%c".format(Locale.US, deg, totalSec / 60, hem)
            else -> "%d°%02d′%02d″%c".format(Locale.US, deg, totalSec / 60, totalSec % 60, hem)
        }
    }
}
