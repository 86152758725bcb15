package com.peldafen.sora.core.tiles

import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

/** Web-Mercator slippy-map math shared by the overlay-tile fetcher and renderer. */
object TileMath {
    const val TILE_SIZE = 256
    /**
     * Half the Web-Mercator world width in metres (π × 6378137).
     */
    const val ORIGIN_SHIFT = 20037508.342789244

    /** Web-Mercator (EPSG:3857) bounding box of the XYZ tile, as min/max X and Y in metres. */
    fun bbox3857(x: Int, y: Int, z: Int): DoubleArray {
        val world = 2 * ORIGIN_SHIFT
        // Tile width in metres. At z=1 it is 20037508.34, so tile (0,0) spans X -20037508..0 and Y
        // 0..20037508, with Y counting down from the north.
        val res = world / (1 shl z)
        val minX = -ORIGIN_SHIFT + x * res
        val maxX = minX + res
        val maxY = ORIGIN_SHIFT - y * res
        val minY = maxY - res
        return doubleArrayOf(minX, minY, maxX, maxY)
    }

    /**
     * Locale.US keeps '.' as the decimal point, so decimals never clash with the comma separator.
     */
    fun bboxParam(x: Int, y: Int, z: Int): String =
        bbox3857(x, y, z).joinToString(",") { String.format(Locale.US, "%.4f", it) }

    @Suppress("MagicNumber")
    fun tileX(lon: Double, z: Int): Int {
        val n = 1 shl z
        // The clamp keeps lon 180 in the last column instead of one past it.
        return (((lon + 180.0) / 360.0) * n).toInt().coerceIn(0, n - 1)
    }

    @Suppress("MagicNumber")
    fun tileY(lat: Double, z: Int): Int {
        val n = 1 shl z
        // Clamped to Mercator's latitude limit, because tan and ln diverge at ±90.
        val latRad = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
        val frac = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0
        return (frac * n).toInt().coerceIn(0, n - 1)
    }

    @Suppress("MagicNumber")
    fun tileLon(x: Int, z: Int): Double {
        val n = 1 shl z
        return x.toDouble() / n * 360.0 - 180.0
    }

    @Suppress("MagicNumber")
    fun tileLat(y: Int, z: Int): Double {
        val n = 1 shl z
        val mercY = PI - 2.0 * PI * y / n
        // atan(sinh) inverts Mercator and gives the north edge of row y.
        return Math.toDegrees(atan(0.5 * (exp(mercY) - exp(-mercY))))
    }

    /**
     * The window of [maxZoom] parent tile a child tile at zoom [z] falls inside, for overzooming
     * imagery fetched only to a servable [maxZoom] (e.g. RainViewer radar stops at zoom 7). Returns
     * the parent tile (x, y), the child's pixel offset within it, and the size (px of the 256 parent
     * tile) to draw scaled up so the source crops to just that child. `z <= maxZoom` means no
     * overzoom (whole parent tile).
     */
    fun parentWindow(x: Int, y: Int, z: Int, maxZoom: Int): ParentWindow {
        if (z <= maxZoom) return ParentWindow(x, y, z, 0, 0, TILE_SIZE)
        val shift = z - maxZoom
        val px = x shr shift
        val py = y shr shift
        val cells = 1 shl shift
        val cell = TILE_SIZE / cells
        // Example: z=9, maxZoom=7, x=5 gives shift 2, parent 1, cell 64 and left 64. If shift is
        // above 8, cell would be 0, so size is floored at 1.
        return ParentWindow(px, py, maxZoom, (x - (px shl shift)) * cell, (y - (py shl shift)) * cell, cell.coerceAtLeast(1))
    }

    data class ParentWindow(val x: Int, val y: Int, val z: Int, val left: Int, val top: Int, val size: Int)

    /** Count the tiles covering a bbox over a zoom range — lets callers skip a region too big to fetch. */
    @Suppress("LongParameterList") // lat/lon bbox + zoom range are inherently six scalars
    fun tileCount(north: Double, south: Double, east: Double, west: Double, minZoom: Int, maxZoom: Int): Long {
        var total = 0L
        for (z in minZoom..maxZoom) {
            // Both edge tiles count. North maps to the smaller row, so ys comes out positive. If
            // minZoom > maxZoom, the total is 0.
            val xs = tileX(east, z) - tileX(west, z) + 1
            val ys = tileY(south, z) - tileY(north, z) + 1
            total += xs.toLong() * ys
        }
        return total
    }
}
