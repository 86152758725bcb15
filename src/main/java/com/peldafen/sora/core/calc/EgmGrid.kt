package com.peldafen.sora.core.calc

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import kotlin.math.floor

/**
 * A regular global grid of geoid undulations, bilinearly interpolated.
 *
 * Value (metres) at (latitude, longitude) = h. Convert a GPS ellipsoid height (HAE) to mean sea level:
 *   MSL = HAE − h.
 *
 * Asset format (big-endian): Int32 rows, Int32 cols, then rows*cols Int16 values = undulation in
 * DECIMETRES. Row 0 = −90° lat, col 0 = −180° lon, i.e. lat = −90 + row*180/(rows−1),
 * lon = −180 + col*360/(cols−1).
 */
class EgmGrid(
    private val rows: Int,
    private val cols: Int,
    private val values: ShortArray, // length rows*cols, dm
) {
    /**
     * Both poles and both ±180° columns are grid points, hence the −1. For example, 181 rows gives
     * a 1° step.
     */
    private val stepLatDeg = 180.0 / (rows - 1)
    private val stepLonDeg = 360.0 / (cols - 1)

    /** Bilinear geoid undulation (m) at the given position. Lon is normalised to [-180, 180]; lat clamped. */
    fun heightAt(latitude: Double, longitude: Double): Double {
        val lat = latitude.coerceIn(-90.0, 90.0)
        var lon = longitude
        // These loops fold any multiple of 360° back into range, not just a single wrap.
        while (lon < -180.0) lon += 360.0
        while (lon > 180.0) lon -= 360.0

        val ry = ((lat + 90.0) / stepLatDeg).coerceIn(0.0, (rows - 1).toDouble())
        val rx = ((lon + 180.0) / stepLonDeg).coerceIn(0.0, (cols - 1).toDouble())
        // Capping at rows − 2 keeps r0 + 1 in range. At lat 90 this gives fr = 1.0, so the top row
        // is still returned exactly.
        val r0 = floor(ry).toInt().coerceAtMost(rows - 2)
        val c0 = floor(rx).toInt().coerceAtMost(cols - 2)
        val fr = ry - r0
        val fc = rx - c0

        val v00 = h(r0, c0)
        val v01 = h(r0, c0 + 1)
        val v10 = h(r0 + 1, c0)
        val v11 = h(r0 + 1, c0 + 1)
        val top = v00 * (1 - fc) + v01 * fc
        val bot = v10 * (1 - fc) + v11 * fc
        return top * (1 - fr) + bot * fr
    }

    /**
     * Values are stored in decimetres, so 123 becomes 12.3 m.
     */
    private inline fun h(r: Int, c: Int): Double = values[r * cols + c] / 10.0

    companion object {
        const val ASSET = "geoid/egm96_1deg.bin"

        fun read(input: InputStream): EgmGrid {
            val din = DataInputStream(if (input is BufferedInputStream) input else BufferedInputStream(input, 8192))
            val rows = din.readInt()
            val cols = din.readInt()
            // The header is bounded before allocating, which caps the array at 2000 × 4000 shorts.
            // A stream that ends early makes readShort throw EOFException.
            require(rows in 2..2000 && cols in 2..4000) { "Bad geoid grid header" }
            val values = ShortArray(rows * cols)
            for (i in values.indices) values[i] = din.readShort()
            return EgmGrid(rows, cols, values)
        }
    }
}
