/*
 * Builds the set of map tiles lying within a metre buffer of a route, then its ancestor tiles, and
 * names the 5° grid cells that points fall in. The tile path boxes each vertex in degrees and
 * collects every overlapped tile, and the ancestor path climbs one zoom at a time from that set.
 */
package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.geo.TileZXY
import com.peldafen.sora.core.tiles.TileMath
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor

object RouteCorridor {
    /** Tiles at zoom [z] covering a buffer of [bufferM] metres around each vertex. */
    fun tiles(lat: DoubleArray, lon: DoubleArray, bufferM: Double, z: Int): Set<TileZXY> {
        val out = LinkedHashSet<TileZXY>()
        for (i in lat.indices) {
            val dLat = bufferM / 111_320.0
            // The cosine is clamped at 0.01 so the longitude span stays finite near the poles.
            val dLon = bufferM / (cos(Math.toRadians(lat[i])).coerceAtLeast(0.01) * 111_320.0)
            val x0 = TileMath.tileX(lon[i] - dLon, z); val x1 = TileMath.tileX(lon[i] + dLon, z)
            val y0 = TileMath.tileY(lat[i] + dLat, z); val y1 = TileMath.tileY(lat[i] - dLat, z)  // north has smaller y
            for (x in x0..x1) for (y in y0..y1) out.add(TileZXY(z, x, y))
        }
        return out
    }

    /** Ancestors down to [minZ]. */
    fun parents(tiles: Set<TileZXY>, minZ: Int): Set<TileZXY> {
        val out = LinkedHashSet<TileZXY>()
        var level = tiles
        // Only the first tile's zoom is checked, so all tiles are treated as one level. From z=14
        // with minZ=12, output holds levels 13 and 12 but not 14.
        while (level.isNotEmpty() && level.first().z > minZ) {
            level = level.map { TileZXY(it.z - 1, it.x shr 1, it.y shr 1) }.toCollection(LinkedHashSet())
            out.addAll(level)
        }
        return out
    }

    /** Name of the 5° grid cell containing [p], named by its south-west corner. */
    fun rd5Name(p: GeoPoint): String {
        // floor rounds negatives down: lat 47.3, lon -3.2 gives "W5_N45".
        val lon5 = (floor(p.lon / 5.0) * 5.0).toInt()
        val lat5 = (floor(p.lat / 5.0) * 5.0).toInt()
        return String.format(
            Locale.US, "%s%d_%s%d",
            if (lon5 < 0) "W" else "E", abs(lon5), if (lat5 < 0) "S" else "N", abs(lat5),
        )
    }

    fun rd5Names(points: List<GeoPoint>): List<String> = points.map { rd5Name(it) }.distinct()
}
