package com.peldafen.sora.core.geo

import android.content.Context
import android.graphics.BitmapFactory
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.maps.Contours
import com.peldafen.sora.core.maps.GeoJson
import com.peldafen.sora.core.maps.Slope
import com.peldafen.sora.core.net.HttpClientProvider
import com.peldafen.sora.core.tiles.TileMath
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/**
 * Elevation for any coordinate. Uses an imported .hgt tile when one covers the point, else AWS Terrain Tiles
 * (Terrarium PNG z12) decoded and sampled bilinearly, cached on disk and in a recently-used memory cache.
 *
 * [profile] batches: it opens each .hgt once and reuses one decoded Terrarium grid per covered z12 tile.
 */
class ElevationService(private val context: Context) {
    private val http = HttpClientProvider()
    /**
     * Guards [tiles]. Reads need it too, because an access-ordered map reorders itself on every
     * get.
     */
    private val mutex = Mutex()
    private val tiles = TileCache()       // key "x/y" → Terrarium grid (heights)
    private val contourCache = ContourCache() // key "x/y/interval" → trace GeoJson per visible tile
    private val slopeCache = SlopeCache()     // key "x/y" → slope GeoJson per visible tile

    val hgtDir: File get() = File(context.filesDir, "dem/hgt").apply { mkdirs() }
    private val tileDir: File get() = File(context.filesDir, "dem/terrarium").apply { mkdirs() }

    /**
     * An imported .hgt always wins. Terrarium is tried only when no .hgt covers the point or it
     * cannot be read.
     */
    suspend fun elevation(p: GeoPoint, allowNetwork: Boolean = true): Double? = withContext(Dispatchers.IO) {
        hgt(p) ?: terrariumAt(p, allowNetwork)
    }

    suspend fun elevations(points: List<GeoPoint>, allowNetwork: Boolean = true): List<Double?> =
        points.map { elevation(it, allowNetwork) }

    /** Elevations for a whole track in one pass (.hgt per point, else ONE z12 grid per covered tile); NaN where unknown. */
    suspend fun profile(
        lat: DoubleArray,
        lon: DoubleArray,
        allowNetwork: Boolean = true,
    ): DoubleArray? = withContext(Dispatchers.IO) {
        // Points that get no value keep NaN.
        val out = DoubleArray(lat.size) { Double.NaN }
        // .hgt: open each file once for the whole batch; name → open file and (corner, corner, side).
        val hgts = HashMap<String, Pair<RandomAccessFile, Triple<Int, Int, Int>>?>()
        val z = 12
        val unavailableTiles = HashSet<String>()
        try {
            for (i in lat.indices) {
                // Checks for cancellation once every 256 points, at indices 0, 256, 512 and so on.
                if ((i and 255) == 0) ensureActive()
                val p = GeoPoint(lat[i], lon[i])
                val name = Dem.hgtName(p)
                val entry = hgts.getOrPut(name) {
                    val f = File(hgtDir, "$name.hgt").takeIf { it.exists() }
                    val n = f?.let { Dem.hgtSide(it.length()) }
                    val c = f?.let { Dem.hgtCorner(it.name) }
                    if (f != null && n != null && c != null) RandomAccessFile(f, "r") to Triple(c.first, c.second, n) else null
                }
                val fromHgt = entry?.let { (raf, t) ->
                    Dem.hgtSample(p, t.first, t.second, t.third) { row, col -> raf.seek(((row.toLong() * t.third + col) * 2)); raf.readShort().toInt() }
                }
                if (fromHgt != null) { out[i] = fromHgt; continue }
                val x = TileMath.tileX(p.lon, z)
                val y = TileMath.tileY(p.lat, z)
                val key = "$x/$y"
                // A tile that failed once is skipped for the rest of the batch, so a missing tile
                // is not fetched again per point.
                if (key in unavailableTiles) continue
                // A download or decode failure marks only this tile unavailable instead of
                // aborting the whole profile.
                val grid = runCatching { tileGrid(x, y, allowNetwork) }.getOrNull()
                if (grid == null) { unavailableTiles.add(key); continue }
                val (fx, fy) = Dem.pixelIn(p, z, x, y, SIZE)
                // A null from bilinear leaves NaN in place.
                Dem.bilinear(grid, SIZE, SIZE, fx, fy)?.let { out[i] = it }
            }
        } finally {
            // Closes every opened file even on failure or cancellation. Null entries have no file
            // to close.
            hgts.values.forEach { runCatching { it?.first?.close() } }
        }
        out
    }

    /** Downloads the Terrarium z12 DEM tiles for [tiles] into the on-disk tile cache without decoding them.
     *  Returns how many of them are available afterwards. */
    suspend fun prefetchTiles(
        tiles: Collection<TileZXY>,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Int = withContext(Dispatchers.IO) {
        var got = 0
        tiles.forEachIndexed { i, zxy ->
            ensureActive()
            // A tile counts as available only if its file exists after the attempt. Failures just
            // go uncounted.
            if (runCatching { demTileFile(zxy.z, zxy.x, zxy.y, true) }.getOrNull() != null) got++
            onProgress(i + 1, tiles.size)
        }
        got
    }

    /** Bulk-cache every z12 Terrarium DEM tile under the bbox into the on-disk cache (no decoding); 0 when the box
     *  spans more than [MAX_PREFETCH] tiles. Already-cached tiles cost one file-exists check. Returns the number
     *  of tiles visited. */
    suspend fun prefetch(
        north: Double, south: Double, east: Double, west: Double,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Int = withContext(Dispatchers.IO) {
        val z = Z
        val x0 = TileMath.tileX(west, z); val x1 = TileMath.tileX(east, z)
        val y0 = TileMath.tileY(north, z); val y1 = TileMath.tileY(south, z)
        // y0 comes from north because tile y grows southward. x 100..102 by y 50..51 gives 3 * 2 =
        // 6 tiles.
        val total = (x1 - x0 + 1) * (y1 - y0 + 1)
        // An oversized box returns 0 before any download starts.
        if (total > MAX_PREFETCH) return@withContext 0
        var done = 0
        for (x in x0..x1) for (y in y0..y1) {
            // A failed tile is ignored, but progress still advances.
            runCatching { demTileFile(z, x, y, true) }
            onProgress(++done, total)
        }
        // This is the number of tiles visited, which can exceed the number actually cached.
        done
    }

    /** Imported .hgt files on disk, sorted by name. */
    fun importedHgt(): List<File> =
        hgtDir.listFiles { f -> f.name.endsWith(".hgt", true) }?.sortedBy { it.name }.orEmpty()

    // ── Tier 1: imported .hgt ──
    private fun hgt(p: GeoPoint): Double? {
        // A missing file, an unknown size or an unparsable name returns null, so the caller falls
        // back to Terrarium.
        val f = File(hgtDir, "${Dem.hgtName(p)}.hgt").takeIf { it.exists() } ?: return null
        val n = Dem.hgtSide(f.length()) ?: return null
        val (baseLat, baseLon) = Dem.hgtCorner(f.name) ?: return null
        return RandomAccessFile(f, "r").use { raf ->
            Dem.hgtSample(p, baseLat, baseLon, n) { row, col -> raf.seek(((row.toLong() * n + col) * 2)); raf.readShort().toInt() }
        }
    }

    // ── Tier 2: Terrarium single point (bilinear) ──
    private suspend fun terrariumAt(p: GeoPoint, allowNetwork: Boolean): Double? {
        val z = Z
        val x = TileMath.tileX(p.lon, z); val y = TileMath.tileY(p.lat, z)
        val grid = tileGrid(x, y, allowNetwork) ?: return null
        val s = SIZE
        val (fx, fy) = Dem.pixelIn(p, z, x, y, s)
        return Dem.bilinear(grid, s, s, fx, fy)
    }

    /** One z12 Terrarium tile decoded to a (h×w) height grid; LRU in-memory + on-disk. Null if unavailable. */
    suspend fun tileGrid(x: Int, y: Int, allowNetwork: Boolean): DoubleArray? = withContext(Dispatchers.IO) {
        val key = "$x/$y"
        // The lock is not held while decoding. Two callers may decode the same tile at once, and
        // the later store replaces the earlier one.
        mutex.withLock { tiles[key] }?.let { return@withContext it }
        val file = try { demTileFile(Z, x, y, allowNetwork) } catch (e: IOException) { null } ?: return@withContext null
        val bmp = BitmapFactory.decodeFile(file.absolutePath) ?: return@withContext null
        val w = bmp.width; val h = bmp.height
        // Only 256×256 tiles are accepted. Any other size counts as unavailable.
        if (w != SIZE || h != SIZE) { bmp.recycle(); return@withContext null }
        val px = IntArray(w * h); bmp.getPixels(px, 0, w, 0, 0, w, h); bmp.recycle()
        // Grid index is row * SIZE + col, matching the getPixels stride.
        val grid = DoubleArray(px.size) { Dem.terrarium(px[it]) }
        mutex.withLock { tiles[key] = grid }
        grid
    }

    /**
     * Elevation-contour GeoJson for the visible bbox, traced off the main thread from the cached/downloaded
     * Terrarium z12 DEM grids, each 2×2-mean-downsampled to 128². [label] formats a contour elevation. Returns a
     * FeatureCollection string, or null when the box spans more than [MAX_CONTOUR_TILES] tiles. Traces are cached
     * per (tile, interval) in an LRU so re-panning is instant.
     */
    suspend fun contours(
        north: Double, south: Double, east: Double, west: Double, intervalM: Int,
        label: (Double) -> String,
    ): String? = withContext(Dispatchers.Default) {
        val z = Z
        val x0 = TileMath.tileX(west, z); val x1 = TileMath.tileX(east, z)
        val y0 = TileMath.tileY(north, z); val y1 = TileMath.tileY(south, z)
        // The size limit is checked before any tile is fetched.
        if ((x1 - x0 + 1) * (y1 - y0 + 1) > MAX_CONTOUR_TILES) return@withContext null
        val out = ArrayList<JsonObject>()
        for (x in x0..x1) for (y in y0..y1) {
            // The interval is part of the key, so traces at different intervals are cached
            // separately.
            val key = "$x/$y/${intervalM}"
            // Unavailable tiles are not cached, so they are retried on the next call.
            val feats = synchronized(contourCache) { contourCache[key] } ?: run {
                val full = tileGrid(x, y, true) ?: return@run null
                val grid = Dem.downsample2(full, SIZE)
                val n = SIZE / 2
                val step = intervalM.toDouble()
                val segs = Contours.trace(grid, n, n, step)
                val traced = Contours.tileGeoJson(segs, z, x, y, n, step, label)
                traced.also { synchronized(contourCache) { contourCache[key] = it } }
            }
            if (feats != null) out.addAll(feats)
        }
        GeoJson.collection(out)
    }

    /**
     * Per-cell terrain slope GeoJson for the visible bbox, from the cached/downloaded Terrarium z12 grids
     * downsampled to 128². Per-tile LRU cached; null when the box spans more than [MAX_CONTOUR_TILES] tiles.
     */
    suspend fun slope(
        north: Double, south: Double, east: Double, west: Double,
    ): String? = withContext(Dispatchers.Default) {
        val z = Z
        val x0 = TileMath.tileX(west, z); val x1 = TileMath.tileX(east, z)
        val y0 = TileMath.tileY(north, z); val y1 = TileMath.tileY(south, z)
        if ((x1 - x0 + 1) * (y1 - y0 + 1) > MAX_CONTOUR_TILES) return@withContext null
        val out = ArrayList<JsonObject>()
        for (x in x0..x1) for (y in y0..y1) {
            val key = "$x/$y"
            val feats = synchronized(slopeCache) { slopeCache[key] } ?: run {
                val full = tileGrid(x, y, true) ?: return@run null
                val grid = Dem.downsample2(full, SIZE)
                val n = SIZE / 2
                // The cell size depends on the tile row y as well as z.
                val slopes = Slope.slopes(grid, n, n, Slope.cellMeters(z, y, n))
                Slope.tileGeoJson(slopes, n, z, x, y).also { synchronized(slopeCache) { slopeCache[key] = it } }
            }
            if (feats != null) out.addAll(feats)
        }
        GeoJson.collection(out)
    }

    /** Cached z/x/y DEM tile file, downloading if allowed. */
    fun demTileFile(z: Int, x: Int, y: Int, download: Boolean): File? {
        val f = File(tileDir, "$z-$x-$y.png")
        // A zero-length file counts as absent.
        if (f.exists() && f.length() > 0) return f
        if (!download) return null
        val req = Request.Builder()
            .url("https://s3.amazonaws.com/elevation-tiles-prod/terrarium/$z/$x/$y.png")
            .header("User-Agent", "Sora/0.4 (Android skydiving app; com.example.sora)")
            .build()
        http.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val bytes = resp.body?.bytes() ?: return null
            // The temp name includes the thread id, so concurrent downloads of one tile never
            // share a temp file. The rename means the final name only ever sees complete files.
            val tmp = File(tileDir, f.name + "." + Thread.currentThread().id + ".tmp")
            // If the rename fails the temp file is removed, and the final existence check decides
            // the result.
            tmp.writeBytes(bytes); if (!tmp.renameTo(f)) tmp.delete()
        }
        return if (f.exists() && f.length() > 0) f else null
    }

    companion object {
        /**
         * This limit also bounds [slope].
         */
        const val MAX_CONTOUR_TILES = 12
        const val MAX_PREFETCH = 400
        /**
         * Terrarium tile edge in pixels. The grid is downsampled to SIZE / 2 for contours and
         * slope.
         */
        const val SIZE = 256
        const val Z = 12
    }
}
