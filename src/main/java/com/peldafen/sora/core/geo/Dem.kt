package com.peldafen.sora.core.geo

import com.peldafen.sora.core.calc.GeoPoint
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * Pure-math helpers for the offline elevation pipeline: SRTM `.hgt` tile naming, sizing and sampling,
 * terrarium pixel decoding/encoding, web-mercator tile pixel math, bilinear sampling, 2× downsampling,
 * mosaic composition and the hypsometric colour ramp.
 */
object Dem {

    /** SRTM `.hgt` size for its two resolutions — anything else is not a tile. */
    fun hgtSide(bytes: Long): Int? = when (bytes) {
        // Two bytes per sample, so 1201×1201×2 = 2,884,802 bytes and 3601×3601×2 = 25,934,402
        // bytes; any other length is rejected.
        1201L * 1201 * 2 -> 1201
        3601L * 3601 * 2 -> 3601
        else -> null
    }

    /** The `.hgt` tile name for the 1°×1° tile holding [p] (e.g. (45.3,-122.7) → "N45W123"). */
    fun hgtName(p: GeoPoint): String {
        // floor, not toInt, so negative coordinates round toward the south-west corner: -122.7 →
        // -123 (toInt gives -122).
        val lat = floor(p.lat).toInt()
        val lon = floor(p.lon).toInt()
        return String.format(
            Locale.US, "%s%02d%s%03d",
            if (lat >= 0) "N" else "S", abs(lat), if (lon >= 0) "E" else "W", abs(lon),
        )
    }

    /** The 1°×1° tile an `.hgt` is named for, read from its file name (e.g. "N45W123.hgt" → (45,-123)). */
    fun hgtCorner(name: String): Pair<Int, Int>? {
        // find, not a whole-string match, so an extension or path around the name is accepted; the
        // first match wins.
        val m = Regex("([NS])(\\d{2})([EW])(\\d{3})", RegexOption.IGNORE_CASE).find(name) ?: return null
        val lat = m.groupValues[2].toInt() * (if (m.groupValues[1].equals("S", true)) -1 else 1)
        val lon = m.groupValues[4].toInt() * (if (m.groupValues[3].equals("W", true)) -1 else 1)
        return lat to lon
    }

    /**
     * Bilinear-sample an `.hgt`. [read] returns the sample at (row, col) — row 0 = the tile's NORTH edge,
     * col 0 = the WEST edge. Null off the tile; when a neighbour is void (-32768) the first valid
     * neighbour is returned instead, or null if all four are void.
     */
    fun hgtSample(p: GeoPoint, cornerLat: Int, cornerLon: Int, side: Int, read: (row: Int, col: Int) -> Int): Double? {
        // Scaled by side-1 because the edge samples sit on both tile borders: side 1201 at 0.5°
        // east gives col 600.0.
        val col = (p.lon - cornerLon) * (side - 1)
        // Rows count down from the north edge at cornerLat+1.
        val row = (cornerLat + 1 - p.lat) * (side - 1)
        if (col < 0 || row < 0 || col > side - 1 || row > side - 1) return null
        // A point exactly on the east or south edge (col = side-1) drops to side-2 with fc = 1.0,
        // so c0+1 stays on the tile.
        var c0 = floor(col).toInt().coerceAtMost(side - 2)
        var r0 = floor(row).toInt().coerceAtMost(side - 2)
        val fc = col - c0
        val fr = row - r0
        val q = intArrayOf(read(r0, c0), read(r0, c0 + 1), read(r0 + 1, c0), read(r0 + 1, c0 + 1))
        // Any void neighbour skips interpolation, because blending -32768 would produce a deep
        // false pit.
        if (q.contains(-32768)) return q.firstOrNull { it != -32768 }?.toDouble()
        return (q[0] * (1 - fc) * (1 - fr) + q[1] * fc * (1 - fr) +
            q[2] * (1 - fc) * fr + q[3] * fc * fr)
    }

    /** Decode a terrarium RGB pixel: `(R*256 + G + B/256) - 32768` metres. */
    fun terrarium(argb: Int): Double =
        ((argb shr 16) and 0xFF) * 256.0 + ((argb shr 8) and 0xFF) + (argb and 0xFF) / 256.0 - 32768.0

    /** Sub-tile pixel (px, py) of [p] within tile [x],[y] at [z], for a [size]px tile (fractional). */
    fun pixelIn(p: GeoPoint, z: Int, x: Int, y: Int, size: Int): Pair<Double, Double> {
        val n = 1 shl z
        val xf = (p.lon + 180.0) / 360.0 * n
        // Clamped to the web-mercator limit; at ±90° the ln(tan + sec) term is infinite.
        val lat = Math.toRadians(p.lat.coerceIn(-85.0511, 85.0511))   // mercator stops short of the poles
        // y grows southward: lat 0 gives yf = n/2, the middle row of tiles.
        val yf = (1.0 - ln(tan(lat) + 1.0 / cos(lat)) / PI) / 2.0 * n
        return ((xf - x) * size) to ((yf - y) * size)
    }

    /**
     * Bilinear sample of a [width]x[height] decoded strip at a fractional texel (cell centers at +0.5).
     * Returns null when any of the four neighbour texels is NaN; callers treat null as "no terrain here".
     */
    fun bilinear(grid: DoubleArray, width: Int, height: Int, px: Double, py: Double): Double? {
        // Shifted by half a texel to cell centres, then clamped, so the outer half-texel repeats
        // the edge value.
        val fx = (px - 0.5).coerceIn(0.0, (width - 1).toDouble())
        val fy = (py - 0.5).coerceIn(0.0, (height - 1).toDouble())
        val x0 = floor(fx).toInt().coerceAtMost(width - 2).coerceAtLeast(0)
        val y0 = floor(fy).toInt().coerceAtMost(height - 2).coerceAtLeast(0)
        val fxr = fx - x0
        val fyr = fy - y0
        val q00 = grid[y0 * width + x0]; val q10 = grid[y0 * width + x0 + 1]
        val q01 = grid[(y0 + 1) * width + x0]; val q11 = grid[(y0 + 1) * width + x0 + 1]
        if (listOf(q00, q10, q01, q11).any { it.isNaN() }) return null
        return q00 * (1 - fxr) * (1 - fyr) + q10 * fxr * (1 - fyr) +
            q01 * (1 - fxr) * fyr + q11 * fxr * fyr
    }

    /** 2× box-average downsample ([size]→[size]/2). */
    fun downsample2(grid: DoubleArray, size: Int): DoubleArray {
        // An odd size drops the last row and column: 257 → 128.
        val ns = size / 2
        val out = DoubleArray(ns * ns)
        for (i in out.indices) {
            val tx = i % ns * 2
            val ty = i / ns * 2
            out[i] = (grid[ty * size + tx] + grid[ty * size + tx + 1] +
                grid[(ty + 1) * size + tx] + grid[(ty + 1) * size + tx + 1]) / 4.0
        }
        return out
    }

    /**
     * Reassemble a [size]×[size] tile from up to four [size]×[size] children (top-left, top-right,
     * bottom-left, bottom-right; null where a tile is missing), each 2× downsampled into its quadrant.
     * A missing child leaves NaN (= no terrain).
     */
    fun mosaicDown(children: List<DoubleArray?>, size: Int): DoubleArray {
        // NaN fill makes missing quadrants read as no terrain, and bilinear returns null there.
        val out = DoubleArray(size * size) { Double.NaN }
        val half = size / 2
        children.forEachIndexed { i, child ->
            if (child == null) return@forEachIndexed
            // Child i goes to quadrant (i%2, i/2): with size 256, child 3 lands at offset (128,
            // 128).
            val ox = (i % 2) * half
            val oy = (i / 2) * half
            for (y in 0 until half) for (x in 0 until half) {
                val sx = x * 2; val sy = y * 2
                out[(oy + y) * size + ox + x] = (child[sy * size + sx] + child[sy * size + sx + 1] +
                    child[(sy + 1) * size + sx] + child[(sy + 1) * size + sx + 1]) / 4.0
            }
        }
        return out
    }

    /**
     * Pack an elevation (metres) into an opaque terrarium pixel: three 8-bit channels,
     * metres = R·256 + G + B/256 − 32768, the inverse of [terrarium]. NaN packs as 0 m, and
     * out-of-range values clamp to what the encoding can hold.
     */
    fun encodeTerrarium(m: Double): Int {
        val safe = if (m.isNaN()) 0.0 else m
        val north = (safe + 32768.0).coerceIn(0.0, 65535.996)   // just below 65536, so r8 ≤ 255
        // Example: 100.5 m → north 32868.5 → r8 128, g8 100, b8 128, which terrarium decodes back
        // to 100.5.
        val r8 = (north / 256.0).toInt()
        val g8 = (north - r8 * 256).toInt()
        val b8 = ((north - r8 * 256 - g8) * 256.0).toInt().coerceIn(0, 255)   // sub-metre residue
        return (0xFF shl 24) or (r8 shl 16) or (g8 shl 8) or b8
    }

    /** Hypsometric colour ramp stops (elevation in metres → ARGB colour), ordered by elevation. */
    val HYPSO: List<Pair<Double, Int>> = listOf(
        0.0 to 0xFF8DB86B.toInt(),      // low green
        300.0 to 0xFFB5CF86.toInt(),    // lowland green
        800.0 to 0xFFE3DCA0.toInt(),    // pale tan
        1500.0 to 0xFFCDAE7F.toInt(),   // warm brown
        2500.0 to 0xFFA88A6E.toInt(),   // mid brown
        3500.0 to 0xFF9A9590.toInt(),   // grey rock
        4500.0 to 0xFFE8E8E8.toInt(),   // snow
        6000.0 to 0xFFFFFFFF.toInt(),   // peak
    )

    /** Hypsometric colour for a single elevation (metres). NaN → neutral. */
    fun hypsoColor(m: Double): Int {
        if (m.isNaN()) return 0xFFDFE7EC.toInt()
        if (m <= 0.0) return 0xFFA8CFE0.toInt()   // at or below sea level — distinct from low land
        if (m >= HYPSO.last().first) return HYPSO.last().second
        // HYPSO must stay in ascending order for this lookup. Example: 1000 m finds upper = 3
        // (1500 m) and blends from the 800 m stop with t = 200/700 ≈ 0.29.
        val upper = HYPSO.indexOfFirst { it.first > m }.coerceAtLeast(1)
        val (e0, c0) = HYPSO[upper - 1]
        val (e1, c1) = HYPSO[upper]
        val t = ((m - e0) / (e1 - e0)).coerceIn(0.0, 1.0)
        fun ch(c: Int, s: Int) = (c shr s) and 0xFF
        // Each channel is interpolated linearly and truncated toward zero.
        fun mix(s: Int) = (ch(c0, s) + (ch(c1, s) - ch(c0, s)) * t).toInt()
        return 0xFF shl 24 or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }
}
