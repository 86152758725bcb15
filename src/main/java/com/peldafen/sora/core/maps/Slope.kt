package com.peldafen.sora.core.maps

import com.peldafen.sora.core.calc.GeoPoint
import kotlinx.serialization.json.JsonObject
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sinh
import kotlin.math.sqrt

/** Slope shading from an elevation grid — pure, no framework types.
 *  Slope comes from central differences of the neighbouring cells; a NaN
 *  gradient (no-data) is shaded as flat. Each class is drawn as merged
 *  coverage runs, so a stretch of equal-class cells costs one quad. */
object Slope {

    /** Slope class thresholds (degrees) and their tints. */
    val CLASSES = listOf(
        25.0 to "#FFEB3B", // yellow
        30.0 to "#FF9800", // orange
        35.0 to "#F44336", // red
        40.0 to "#B000B5", // purple
        45.0 to "#3D0A49", // near-black
    )

    /** Class of a slope, or -1 below the lowest class. Strict >= ladder. */
    fun classOf(deg: Double): Int {
        var c = -1
        // Assumes CLASSES is sorted ascending, so the last threshold reached wins; 37° gives index
        // 2. NaN fails every comparison and yields -1.
        CLASSES.forEachIndexed { i, (min, _) -> if (deg >= min) c = i }
        return c
    }

    /** Slope degrees per cell for a row-major grid (m cell pitch), centre
     *  differences (halved) in the interior, one-sided at the margins. */
    fun slopes(grid: DoubleArray, w: Int, h: Int, cellM: Double): DoubleArray {
        require(grid.size == w * h && w >= 3 && h >= 3 && cellM > 0)
        val out = DoubleArray(w * h)
        // Clamping makes an edge neighbour reuse the edge cell, so the difference there spans one
        // cell instead of two.
        fun s(x: Int, y: Int) = grid[y.coerceIn(0, h - 1) * w + x.coerceIn(0, w - 1)]
        for (y in 0 until h) for (x in 0 until w) {
            // Interior cells span two pitches: heights 10 and 14 at 30 m pitch give 4/60. Edge
            // cells span one pitch.
            val dx = (s(x + 1, y) - s(x - 1, y)) / (if (x == 0 || x == w - 1) cellM else 2 * cellM)
            val dy = (s(x, y + 1) - s(x, y - 1)) / (if (y == 0 || y == h - 1) cellM else 2 * cellM)
            val tan = sqrt(dx * dx + dy * dy)
            // A NaN height makes the slope 0°, which falls below the lowest class and is not
            // drawn.
            out[y * w + x] = if (tan.isNaN()) 0.0 else Math.toDegrees(atan(tan))
        }
        return out
    }

    /** Ground metres per pixel at a tile's mid-latitude (Web Mercator). */
    fun cellMeters(z: Int, y: Int, size: Int): Double {
        val n = (1 shl z).toDouble()
        // Inverse Web Mercator at the tile's centre row, y + 0.5.
        val latRad = atan(sinh(PI * (1 - 2 * (y + 0.5) / n)))
        // Equatorial circumference split over tiles and pixels: z=0 with size 256 gives about
        // 156543 m.
        return cos(latRad) * 40_075_016.686 / n / size
    }

    /** Slope GeoJSON Polygon Features for one z/x/y tile's decoded grid, one
     *  rectangle per merged block of equal-class row runs. */
    fun tileGeoJson(slopeDeg: DoubleArray, size: Int, z: Int, x: Int, y: Int): List<JsonObject> {
        fun latLng(px: Double, py: Double): GeoPoint {
            val n = (1 shl z).toDouble()
            val lat = Math.toDegrees(atan(sinh(PI * (1 - 2 * (y + py / size) / n))))
            return GeoPoint(lat, (x + px / size) / n * 360.0 - 180.0)
        }
        // Row runs of cells sharing the same class; runs below the lowest class are dropped.
        data class Run(val x0: Int, val x1: Int, val cls: Int)
        val rows = (0 until size).map { row ->
            buildList {
                var x0 = 0
                while (x0 < size) {
                    val cls = classOf(slopeDeg[row * size + x0])
                    var x1 = x0 + 1
                    // Runs below the lowest class are still scanned, so they end neighbouring
                    // runs.
                    while (x1 < size && classOf(slopeDeg[row * size + x1]) == cls) x1++
                    if (cls >= 0) add(Run(x0, x1, cls))
                    x0 = x1
                }
            }
        }
        val out = ArrayList<JsonObject>()
        // Open runs keyed by (class, x-range) → starting row; emit when not seen next row.
        var open = HashMap<Run, Int>()
        // The extra pass with an empty row closes every block still open at the bottom edge.
        for (row in 0..size) {
            val current = if (row < size) rows[row].toSet() else emptySet()
            // Filtering first gives a separate list, so removing from open here is safe.
            for (r in open.keys.filter { it !in current }) {
                val y0 = open.remove(r)!!
                // Corners are in pixel units, rows y0 through row (exclusive), so each rectangle
                // covers every row of its block.
                out.add(GeoJson.polygon(
                    listOf(latLng(r.x0.toDouble(), y0.toDouble()), latLng(r.x1.toDouble(), y0.toDouble()),
                        latLng(r.x1.toDouble(), row.toDouble()), latLng(r.x0.toDouble(), row.toDouble())),
                    mapOf("color" to CLASSES[r.cls].second, "fillOpacity" to 0.42,
                        "width" to 0, "opacity" to 0),
                ))
            }
            // Run is a data class, so only an identical x-range and class continues a block.
            for (r in current) if (r !in open) open[r] = row
        }
        return out
    }
}
