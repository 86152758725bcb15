package com.peldafen.sora.core.maps

import com.peldafen.sora.core.calc.GeoPoint
import kotlinx.serialization.json.JsonObject
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.sinh
import kotlin.math.roundToLong

/**
 * Marching-squares contour tracer over a single tile's elevation grid.
 * Works in grid space: [ContourLine.points] are (x, y) grid coordinates with
 * (0,0) at the NW corner. Pure functions over the elevation grid.
 */
object Contours {

    /**
     * Trace contours for [grid] (row-major, size w×h with w==[w]) at every
     * [interval]-aligned level between the grid's min and max. Returns
     * polylines ready for [tileGeoJson].
     */
    fun trace(grid: DoubleArray, w: Int, h: Int, interval: Double): List<ContourLine> {
        // A grid needs at least 2×2 samples to form one cell, and the size check keeps y * w + x
        // indexing inside the array.
        require(grid.size == w * h && w >= 2 && h >= 2)
        // NaN marks a sample with no data. It is left out of the level range, and if every sample
        // is NaN nothing is traced.
        val finite = grid.filterNot { it.isNaN() }
        if (finite.isEmpty()) return emptyList()
        val lo = finite.min()
        val hi = finite.max()
        val out = mutableListOf<ContourLine>()
        // The first level is the smallest multiple of interval that is not below lo. For example,
        // lo = 137 and interval = 50 give 150, 200, and so on up to hi. Interval must be positive
        // for the loop to end.
        var level = kotlin.math.ceil(lo / interval) * interval
        while (level <= hi) {
            out += join(level, segments(grid, w, h, level))
            level += interval
        }
        return out
    }

    /** Marching-squares segments for one level: each cell contributes 0–2 segments. */
    private fun segments(g: DoubleArray, w: Int, h: Int, l: Double):
        List<Pair<Pair<Double, Double>, Pair<Double, Double>>> {
        fun v(x: Int, y: Int) = g[y * w + x]
        val out = mutableListOf<Pair<Pair<Double, Double>, Pair<Double, Double>>>()
        for (y in 0 until h - 1) for (x in 0 until w - 1) {
            val nw = v(x, y); val ne = v(x + 1, y)
            val se = v(x + 1, y + 1); val sw = v(x, y + 1)
            // Any cell touching a missing sample is skipped, so contours break around gaps in the
            // data.
            if (nw.isNaN() || ne.isNaN() || se.isNaN() || sw.isNaN()) continue
            // Bits are set for corners strictly above the level. A corner exactly at the level
            // counts as low.
            val code = (if (nw > l) 8 else 0) or (if (ne > l) 4 else 0) or
                    (if (se > l) 2 else 0) or (if (sw > l) 1 else 0)
            if (code == 0 || code == 15) continue
            // Linear interpolation along each edge that the level crosses.
            fun lerp(a: Double, b: Double) =
                if (b == a) 0.5 else ((l - a) / (b - a)).coerceIn(0.0, 1.0)
            val top = (x + lerp(nw, ne)) to y.toDouble()
            val right = (x + 1.0) to (y + lerp(ne, se))
            val bottom = (x + lerp(sw, se)) to (y + 1.0)
            val left = x.toDouble() to (y + lerp(nw, sw))
            // Average of the four corners, used to decide how the saddle cells
            // (codes 5 and 10) connect.
            val saddleCenterHigh = (nw + ne + se + sw) / 4.0 > l
            when (code) {
                1, 14 -> out += left to bottom
                2, 13 -> out += bottom to right
                3, 12 -> out += left to right
                4, 11 -> out += top to right
                // A high centre joins the two high corners; otherwise each is cut off on its own.
                5 -> if (saddleCenterHigh) { out += left to top; out += bottom to right }
                     else { out += left to bottom; out += top to right }
                6, 9 -> out += top to bottom
                7, 8 -> out += left to top
                // Mirror-diagonal saddle; same centre-driven resolution as above.
                10 -> if (saddleCenterHigh) { out += top to right; out += left to bottom }
                      else { out += left to top; out += bottom to right }
            }
        }
        return out
    }

    /**
     * Endpoints are rounded to millionths of a grid unit so that values equal up to that rounding
     * still count as the same point.
     */
    private fun key(p: Pair<Double, Double>): Pair<Long, Long> =
        (p.first * 1_000_000.0).roundToLong() to (p.second * 1_000_000.0).roundToLong()

    /** Stitch segments into maximal polylines by matching shared endpoints. */
    private fun join(level: Double,
                     segs: List<Pair<Pair<Double, Double>, Pair<Double, Double>>>): List<ContourLine> {
        val byKey = HashMap<Pair<Long, Long>, MutableList<Int>>()
        segs.forEachIndexed { i, (a, b) ->
            byKey.getOrPut(key(a)) { mutableListOf() }.add(i)
            byKey.getOrPut(key(b)) { mutableListOf() }.add(i)
        }
        val used = BooleanArray(segs.size)
        val lines = mutableListOf<ContourLine>()
        for (start in segs.indices) {
            if (used[start]) continue
            used[start] = true
            val pts = ArrayDeque<Pair<Double, Double>>()
            pts.addLast(segs[start].first); pts.addLast(segs[start].second)
            // Extend at both ends: keep pulling segments touching the current ends.
            for (extendFront in listOf(true, false)) {
                while (true) {
                    val end = if (extendFront) pts.last() else pts.first()
                    val nexts = byKey[key(end)] ?: break
                    // Where more than two segments meet, the first unused one in segment order
                    // wins. A closed ring stops on returning to its start, which leaves its first
                    // point repeated at the end.
                    val next = nexts.firstOrNull { !used[it] } ?: break
                    used[next] = true
                    val (a, b) = segs[next]
                    val other = if (key(a) == key(end)) b else a
                    if (extendFront) pts.addLast(other) else pts.addFirst(other)
                }
            }
            lines += ContourLine(level, pts.toList())
        }
        return lines
    }

    /** Grid coordinate (sampled at the cell centre) → WGS84 within slippy tile (x,y) of [size], [n] tiles per axis. */
    private fun toGeo(x: Int, size: Int, y: Int, n: Int, px: Double, py: Double): GeoPoint {
        // The 0.5 offset samples the cell centre. For example, px = 0 with size = 256 gives tx = x
        // + 0.00195.
        val tx = x + (px + 0.5) / size.toDouble()
        val ty = y + (py + 0.5) / size.toDouble()
        val lon = tx / n * 360.0 - 180.0
        // This is the inverse Web Mercator formula, turning a tile y into latitude.
        val latRad = atan(sinh(PI * (1 - 2 * ty / n)))
        return GeoPoint(Math.toDegrees(latRad), lon)
    }

    /**
     * Convert one tile's contours into GeoJSON line features. Every 5th
     * contour (absolute multiples of 5× the interval) is drawn thicker and
     * carries a label; the rest draw plain.
     */
    fun tileGeoJson(lines: List<ContourLine>, z: Int, x: Int, y: Int,
                    size: Int, interval: Double,
                    label: (Double) -> String): List<JsonObject> {
        val n = 1 shl z
        return lines
            .filter { it.points.size >= 2 }
            .map { line ->
                val major = floor(line.level / interval + 1e-6).toLong() % 5 == 0L
                val pts = line.points.map { (px, py) -> toGeo(x, size, y, n, px, py) }
                GeoJson.line(pts, buildMap {
                    put("color", "#8D6E63")
                    put("width", if (major) 1.6 else 0.7)
                    put("opacity", 0.85)
                    if (major) {
                        put("label", label(line.level))
                        put("textSize", 10); put("textColor", "#5D4037")
                    }
                })
            }
    }
}
