package com.peldafen.sora.core.maps

import com.peldafen.sora.core.geo.TileZXY
import com.peldafen.sora.core.plan.RouteCorridor
import com.peldafen.sora.core.tiles.TileMath

/**
 * Offline region tied to a route rather than a viewport: the map tiles under
 * the route's corridor ([RouteCorridor]), at one [z]. Answers geometric
 * questions only: bounds, tile counts, size estimates and rectangles.
 */
class RouteMapArea private constructor(val z: Int, val tiles:
        Set<TileZXY>) {

    /**
     * Tile y grows southward, so north comes from the smallest y. South and east use index+1 to
     * reach the far edge of the last tile. minOf and maxOf throw if tiles is empty.
     */
    val north: Double get() = TileMath.tileLat(tiles.minOf { it.y }, z)
    val south: Double get() = TileMath.tileLat(tiles.maxOf { it.y } + 1, z)
    val west: Double get() = TileMath.tileLon(tiles.minOf { it.x }, z)
    val east: Double get() = TileMath.tileLon(tiles.maxOf { it.x } + 1, z)

    /** Tiles covering the area at [zoom]: parents are deduplicated, children multiply by 4 per level. */
    fun tileCount(zoom: Int): Long {
        // Each deeper level has four children per tile. For example, 10 tiles at z give 160 at
        // z+2.
        if (zoom > z) return tiles.size.toLong() shl (2 * (zoom - z))
        val shift = z - zoom
        // Shifting maps each tile to its ancestor at zoom. x goes in the high 32 bits and y in the
        // low bits, so equal ancestors collapse. At z=15, tiles (8,4) and (9,5) both map to (2,1)
        // at zoom 13.
        return tiles.mapTo(HashSet()) {
            (it.x shr shift).toLong() shl 32 or (it.y shr shift).toLong()
        }.size.toLong()
    }

    /** Total tiles over the inclusive zoom range. */
    fun tileCount(minZoom: Int, maxZoom: Int): Long =
        (minZoom..maxZoom).sumOf { tileCount(it) }

    /** (tiles, ~bytes) over the zooms each source covers. */
    fun estimate(minZoom: Int, maxZoom: Int, sources: List<MapSource>): Pair<Long, Long> {
        var tiles = 0L
        var bytes = 0L
        for (s in sources) {
            val vec = s.kind == SourceKind.VECTOR_STYLE
            // Vector sources are never counted beyond z14.
            val zMax = minOf(maxZoom, if (vec) 14 else s.maxZoom)
            val zMin = maxOf(minZoom, s.minZoom)
            // Skips a source whose zoom range does not overlap the request.
            if (zMax < zMin) continue
            val n = tileCount(zMin, zMax)
            tiles += n
            bytes += n * (if (vec) 25_000L else 22_000L) // assumed average bytes per vector / raster tile
        }
        return tiles to bytes
    }

    /** Row-merged tile runs as [west, south, east, north], shrunk inward by a small epsilon. */
    fun rectangles(): List<DoubleArray> {
        // Shrinking keeps each rectangle strictly inside its tiles, so rectangles from adjacent
        // rows or runs do not touch.
        val eps = 1e-6
        return tiles.groupBy { it.y }.toSortedMap().flatMap { (y, row) ->
            val xs = row.map { it.x }.sorted()
            val out = mutableListOf<DoubleArray>()
            // Every group from groupBy is non-empty, so xs[0] exists.
            var s = xs[0]; var e = xs[0]
            fun flush() {
                out += doubleArrayOf(TileMath.tileLon(s, z) + eps, TileMath.tileLat(y + 1, z) + eps,
                    TileMath.tileLon(e + 1, z) - eps, TileMath.tileLat(y, z) - eps)
            }
            // Consecutive x values merge into one run. For example, xs 3,4,5,8 give runs 3..5 and
            // 8..8.
            for (x in xs.drop(1)) if (x == e + 1) e = x else { flush(); s = x; e = x }
            flush()
            out
        }
    }

    companion object {
        const val OUTLINE_ZOOM = 15

        /** Area under a route given as (lat, lon) arrays. Null for an empty route. */
        fun of(lat: DoubleArray, lon: DoubleArray, bufferM: Double, maxZoom: Int): RouteMapArea? {
            if (lat.isEmpty()) return null
            // Tiles are taken at zoom 15, or at maxZoom when that is lower.
            val z = minOf(OUTLINE_ZOOM, maxZoom)
            return RouteMapArea(z, RouteCorridor.tiles(lat, lon, bufferM, z))
        }
    }
}
