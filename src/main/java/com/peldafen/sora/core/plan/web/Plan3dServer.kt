package com.peldafen.sora.core.plan.web

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.peldafen.sora.core.geo.Dem
import com.peldafen.sora.core.geo.ElevationService
import com.peldafen.sora.core.maps.MapSource
import com.peldafen.sora.core.net.Connectivity
import com.peldafen.sora.core.net.HttpClientProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Request

/**
 * In-process origin (via [WebViewAssetLoader]) for the Plan 3D viewer. It serves the bundled page
 * and assets, the plan payload, terrain, hypsometric relief and map tiles under [ORIGIN].
 *
 * Terrain comes from the app's [ElevationService] (Terrarium-encoded tiles); map tiles come from
 * whichever [com.peldafen.sora.core.maps.MapSource] the host supplies.
 */
class Plan3dServer(
    private val context: Context,
    private val elevation: ElevationService,
    private val source: (sourceId: String) -> MapSource?,
) {
    /** Latest plan payload (JSON) served at `/plan/data.json`, or null when there is none. */
    val data = AtomicReference<String?>(null)

    private val http = HttpClientProvider()
    /**
     * The getter runs `mkdirs` on every access, so a cleared cache directory is recreated.
     */
    private val hypsoDir get() = File(context.cacheDir, "plan3d/hypso").apply { mkdirs() }
    private val tileDir get() = File(context.filesDir, "plan3d/tiles").apply { mkdirs() }

    /** Every handler fails closed: a missing tile becomes a 404, never a crash inside the viewer. */
    private fun guarded(block: () -> WebResourceResponse?): WebResourceResponse =
        try { block() ?: notFound() } catch (_: Exception) { notFound() }

    /** Splits `{z}/{x}/{y}.ext` even when callers pass extra leading path segments. */
    private fun zxy(path: String): Triple<Int, Int, Int>? {
        val parts = path.removeSuffix(".png").split('/')
        if (parts.size < 3) return null
        // Counting from the end, `extra/12/2048/1360.png` gives (12, 2048, 1360).
        val z = parts[parts.size - 3].toIntOrNull() ?: return null
        val x = parts[parts.size - 2].toIntOrNull() ?: return null
        val y = parts[parts.size - 1].toIntOrNull() ?: return null
        // Bound z before shifting by it: 1 shl 31 is Int.MIN_VALUE and would pass `x < n`.
        if (z !in 0..22 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) return null
        return Triple(z, x, y)
    }

    /**
     * Builds the WebView's origin. Asset, DEM, hypsometric, tile and plan-data routes are
     * registered explicitly; unknown plan paths and failed lookups answer with a 404.
     */
    val loader: WebViewAssetLoader =
        WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .addPathHandler("/dem/") { guarded { dem(it) } }
            .addPathHandler("/hypso/") { guarded { hypso(it) } }
            .addPathHandler("/tiles/") { guarded { tile(it) } }
            .addPathHandler("/plan/") {
                // Only `data.json` is answered here. This handler is not wrapped in `guarded`.
                if (it != "data.json") notFound() else data.get()
                    ?.let { payload -> ok("application/json", payload.toByteArray()) } ?: notFound()
            }
            .build()

    /** Hypsometric relief colour for one terrain tile, cached as PNG once rendered. */
    private fun hypso(path: String): WebResourceResponse? {
        val (z, x, y) = zxy(path) ?: return null
        // Zoom 12 is the deepest level that grids are built from.
        if (z > 12) return null
        val cached = File(hypsoDir, "$z-$x-$y.png")
        if (cached.isFile && cached.length() > 0) return ok("image/png", cached.readBytes())
        // A locally available or mosaicked grid is tried first. The online-aware lookup is only
        // the fallback.
        val grid = grid(z, x, y) ?: elevation.demTileFile(z, x, y, Connectivity.isOnline(context))?.let(::decode) ?: return null
        val argb = IntArray(grid.size) { Dem.hypsoColor(grid[it]) }
        val bytes = png(argb)
        // A failed cache write still returns the rendered image.
        runCatching { cached.writeBytes(bytes) }
        return ok("image/png", bytes)
    }

    /** Raw Terrarium elevation tile - the WebView samples these pixels to raise the surface. */
    private fun dem(path: String): WebResourceResponse? {
        val (z, x, y) = zxy(path) ?: return null
        if (z > 12) return null
        elevation.demTileFile(z, x, y, Connectivity.isOnline(context))?.let { return ok("image/png", it.readBytes()) }
        // No stored tile: derive it from the decoded samples.
        if (z < 10) return null
        val grid = grid(z, x, y) ?: return null
        val argb = IntArray(grid.size) { Dem.encodeTerrarium(grid[it]) }
        val bytes = png(argb)
        runCatching { File(elevationDir(), "$z-$x-$y.png").writeBytes(bytes) }
        return ok("image/png", bytes)
    }

    private fun elevationDir() = File(context.filesDir, "dem/terrarium").apply { mkdirs() }

    /**
     * Elevation grid for `z/x/y`: read from a locally available tile, or mosaicked from the four
     * children one zoom deeper.
     */
    private fun grid(z: Int, x: Int, y: Int): DoubleArray? {
        // This passes false where the other callers pass `Connectivity.isOnline`.
        elevation.demTileFile(z, x, y, false)?.let(::decode)?.let { return it }
        // Only z 10 and 11 are mosaicked, which keeps the recursion at most two levels deep. A z
        // 10 tile needs all 16 tiles at z 12.
        if (z >= 12 || z < 10) return null
        // Children are listed as (dx, dy): left-top, right-top, left-bottom, right-bottom. If any
        // child is missing, the `return null` inside the lambda exits `grid` and drops the whole
        // mosaic.
        val quads = listOf(0 to 0, 1 to 0, 0 to 1, 1 to 1).map { (dx, dy) ->
            grid(z + 1, x * 2 + dx, y * 2 + dy) ?: return null
        }
        return Dem.mosaicDown(quads, 256)
    }

    /** Map tiles from the chosen source, cached on disk when the source allows offline use. */
    private fun tile(path: String): WebResourceResponse? {
        // The path has the form `{sourceId}/{z}/{x}/{y}.ext`.
        val sourceId = path.substringBefore('/')
        val maps = source(sourceId) ?: return null
        val (z, x, y) = zxy(path.substringAfter('/')) ?: return null
        val offline = maps.offlineAllowed
        // The cache name has no extension, so the MIME type comes from the source URL instead.
        val cached = File(tileDir, "$sourceId/$z-$x-$y")
        // Sources without offline permission are fetched again on every request, even when a file
        // exists.
        if (offline && cached.isFile && cached.length() > 0) return ok(mime(maps.url), cached.readBytes())
        if (!Connectivity.isOnline(context)) return null // no cached copy and no network
        val url = maps.url.replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")
        val request = Request.Builder().url(url)
            .header("User-Agent", "Sora/0.4 (Android skydiving app; com.peldafen.sora)").build()
        val bytes = http.client.newCall(request).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
            ?: return null
        if (offline) runCatching {
            cached.parentFile?.mkdirs()
            cached.writeBytes(bytes)
            // The full directory walk only runs on every 200th stored tile, so most writes skip
            // it.
            if (writes.incrementAndGet() % 200 == 0) trimTiles()
        }
        return ok(mime(maps.url), bytes)
    }

    private val writes = AtomicInteger()

    /** Keeps the map tile cache bounded by deleting the oldest files first. */
    private fun trimTiles() {
        val files = tileDir.walkTopDown().filter { it.isFile }.toList()
        var size = files.sumOf { it.length() }
        if (size <= MAX_TILE_BYTES) return
        for (file in files.sortedBy { it.lastModified() }) {
            // Trimming stops at 80% of the cap. With 150 MiB that is 120 MiB, so one pass frees
            // about 30 MiB and the next trim is not due straight away.
            if (size <= MAX_TILE_BYTES * 4 / 5) break
            size -= file.length()
            file.delete()
        }
    }

    private fun mime(url: String) = when {
        url.contains(".png", true) -> "image/png"
        url.contains(".webp", true) -> "image/webp"
        else -> "image/jpeg"
    }

    private fun decode(f: File): DoubleArray? {
        val bmp = BitmapFactory.decodeFile(f.absolutePath) ?: return null
        return try {
            // Only 256×256 tiles are accepted, because the pixel buffer and the mosaic assume that
            // size.
            if (bmp.width != SIZE || bmp.height != SIZE) null
            else {
                val px = IntArray(SIZE * SIZE)
                bmp.getPixels(px, 0, SIZE, 0, 0, SIZE, SIZE)
                DoubleArray(px.size) { Dem.terrarium(px[it]) }
            }
        } finally {
            // Recycling frees the pixel memory at once instead of waiting for collection.
            bmp.recycle()
        }
    }

    private fun png(argb: IntArray): ByteArray {
        val bmp = Bitmap.createBitmap(argb, SIZE, SIZE, Bitmap.Config.ARGB_8888)
        try {
            return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        } finally {
            bmp.recycle()
        }
    }

    private fun ok(mime: String, bytes: ByteArray): WebResourceResponse =
        WebResourceResponse(mime, null, 200, "OK", HEADERS, ByteArrayInputStream(bytes))

    private fun notFound(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", 404, "Not Found", HEADERS, ByteArrayInputStream(ByteArray(0)))

    companion object {
        // This is the default domain that `WebViewAssetLoader` intercepts.
        const val ORIGIN = "https://appassets.androidplatform.net"
        const val PAGE = "$ORIGIN/assets/plan3d/index.html"

        /** Full-document jump page served from the bundled assets. */
        const val JUMP_PAGE = "$ORIGIN/assets/plan3d/jump.html"
        private const val SIZE = 256
        // CORS lets the page read tile pixels. `no-store` stops the WebView keeping stale payloads
        // or tiles.
        private val HEADERS = mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store")
        private const val MAX_TILE_BYTES = 150L * 1024 * 1024
    }
}
