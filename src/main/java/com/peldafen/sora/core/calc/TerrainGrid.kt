package com.peldafen.sora.core.calc

import kotlin.math.floor
import kotlinx.serialization.Serializable

/**
 * A regular lat/lon elevation grid (row-major) with bilinear sampling.
 */
@Serializable
data class TerrainGrid(
    val lat0: Double,
    val lon0: Double,
    val latStep: Double,
    val lonStep: Double,
    val rows: Int,
    val cols: Int,
    val elevations: List<Double>,
) {
    /** Grid spacing: grid point [i][j] sits at ([lat0] + [i]*[latStep], [lon0] + [j]*[lonStep]). */
    fun elevationAt(lat: Double, lon: Double): Double? {
        val fi = (lat - lat0) / latStep
        val fj = (lon - lon0) / lonStep
        // Points exactly on the last row or column count as inside.
        if (fi < 0.0 || fj < 0.0 || fi > rows - 1 || fj > cols - 1) return null // outside the grid
        // Capping at rows - 2 keeps i + 1 valid on the last row, where di becomes 1. Needs at
        // least two rows and two columns.
        val i = floor(fi).toInt().coerceAtMost(rows - 2).coerceAtLeast(0)
        val j = floor(fj).toInt().coerceAtMost(cols - 2).coerceAtLeast(0)
        val di = fi - i
        val dj = fj - j
        val z00 = at(i, j)
        val z01 = at(i, j + 1)
        val z10 = at(i + 1, j)
        val z11 = at(i + 1, j + 1)
        val top = z00 * (1 - dj) + z01 * dj
        val bot = z10 * (1 - dj) + z11 * dj
        return top * (1 - di) + bot * di
    }

    /**
     * Row-major, so elevations must hold rows * cols values.
     */
    private fun at(i: Int, j: Int): Double = elevations[i * cols + j]

    companion object {
        /**
         * Evenly spaced `n x n` query points (row-major) spanning a square of
         * [halfSizeM] metres around [center], axis-aligned in local metres.
         * The returned grid has no elevations yet.
         */
        fun layout(center: GeoPoint, halfSizeM: Double = 6000.0, n: Int = 15): Pair<TerrainGrid, List<GeoPoint>> {
            val nw = LocalFrame.fromEN(center, -halfSizeM, -halfSizeM)
            val se = LocalFrame.fromEN(center, halfSizeM, halfSizeM)
            // n - 1 intervals span the square, so n must be at least 2; with n = 15, 14 steps of
            // about 857 m.
            val latStep = (se.lat - nw.lat) / (n - 1)
            val lonStep = (se.lon - nw.lon) / (n - 1)
            val points = ArrayList<GeoPoint>(n * n)
            for (i in 0 until n) for (j in 0 until n) {
                points.add(GeoPoint(nw.lat + i * latStep, nw.lon + j * lonStep))
            }
            // Elevations must later follow the points' row-major order.
            return TerrainGrid(nw.lat, nw.lon, latStep, lonStep, n, n, emptyList()) to points
        }
    }
}
