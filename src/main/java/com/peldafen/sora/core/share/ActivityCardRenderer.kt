/*
 * Renders an activity card as a bitmap the size of the chosen format, with a backdrop, the route
 * line, legibility scrims, an optional elevation-style chart, branding and a stats block. `render`
 * asks `snapshot` for a map grab only when the background is MAP, then runs `draw` on the default
 * dispatcher. When a snapshot exists, `draw` reuses its projected route pixels; otherwise `fit`
 * projects the route itself into a box. `statsTop` is the shared layout anchor: `snapshot`
 * stretches the map bounds around it, and `draw` places the scrim, chart and stats relative to it.
 * Every string goes through `text`, which shortens lines that are too long with an ellipsis.
 */
package com.peldafen.sora.core.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import com.peldafen.sora.R
import com.peldafen.sora.core.maps.MapLayerConfig
import com.peldafen.sora.core.maps.MapStyleRepository

import java.util.Locale

import kotlin.coroutines.resume
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.tan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.Style
import org.maplibre.android.snapshotter.MapSnapshotter

/**
 * Paints the shareable activity image.
 *
 * A map backdrop comes from a headless [MapSnapshotter], which hands back one
 * bitmap through its "snapshot ready" callback.
 *
 * The backdrop is one of: the map snapshot, a dark panel, the user's own
 * photo, or nothing (transparent) for stickers.
 */
class ActivityCardRenderer(
    private val context: Context,
    private val styles: MapStyleRepository,
) {

    /**
     * Render the card. Call from a coroutine on any thread (it switches to the
     * main thread only for the map grab).
     */
    suspend fun render(
        card: ActivityCard,
        format: ActivityFormat,
        background: ActivityBackground,
        map: CardMap,
        photo: Bitmap?,
    ): Bitmap {
        // The map background is the only step that needs the map snapshotter, so
        // the only step that touches the main thread. Everything else is off-thread.
        val snap = if (background == ActivityBackground.MAP) snapshot(card, format, map) else null
        // A null `snap` is allowed here: `draw` then paints the dark backdrop and fits the route
        // into a box itself.
        return withContext(Dispatchers.Default) { draw(card, format, background, snap, photo) }
    }

    // ---------------------------------------------------------------- map snapshot

    private suspend fun snapshot(card: ActivityCard, format: ActivityFormat, map: CardMap): Snap? {
        // Padded bounds around the route.
        if (card.route.size < 2) return null

        // Each extreme starts at the opposite limit, so the first route point sets all four.
        var north = -90.0; var south = 90.0; var east = -180.0; var west = 180.0
        for (p in card.route) {
            north = max(north, p.lat); south = min(south, p.lat)
            east = max(east, p.lon); west = min(west, p.lon)
        }
        val pad = 0.15
        // The 0.0012-degree floor keeps the bounds from collapsing when the route barely moves on
        // one axis. Example: a latitude extent of 0.01 pads by 0.0015, but an extent of 0.002 pads
        // by the floor of 0.0012, not 0.0003.
        val dLat = max((north - south) * pad, 0.0012)
        val dLon = max((east - west) * pad, 0.0012)
        north += dLat; south -= dLat; east += dLon; west -= dLon

        // Stretch the bounds so the track stays above the stats region and
        // clear of the branding at the top.
        val H = format.height.toFloat()
        // `statsTop` is the canvas y where the stats block starts, so the route is meant to sit
        // between y=200 and `statsTop`.
        val statsTop = statsTop(format)
        val span = north - south
        val areaH = H - statsTop
        // This treats the padded span as filling `statsTop - 200` pixels and extends linearly in
        // degrees per pixel: by `areaH` pixels below and 200 above. Example: SQUARE has statsTop
        // 590, so a span of 0.1 covers 390 px and north moves up by 200*0.1/390 ≈ 0.051.
        val southLat = south - areaH * span / (statsTop - 200f)
        val northLat = north + 200.0 * span / (statsTop - 200.0)

        val bounds = LatLngBounds.Builder()
            .include(LatLng(northLat, east)).include(LatLng(southLat, west)).build()

        // Basemap style. A failed build returns null, so the card falls back to
        // the dark background instead of failing the render.
        val uri = runCatching {
            // Any exception while building the style becomes null, which ends the snapshot with no
            // map.
            styles.build(MapLayerConfig(map.baseId), emptyList()).uri
        }.getOrNull() ?: return null

        // If the grab takes longer than 25 s, the result is null and the card falls back to the
        // dark backdrop.
        return withTimeoutOrNull(25_000) {
            withContext(Dispatchers.Main) {
                // The success and error callbacks both check `isActive`, so neither resumes after
                // a timeout or cancellation, or after the other callback has already resumed.
                suspendCancellableCoroutine<Snap?> { cont ->
                    // Half-size buffer at 2x pixel ratio -> full-resolution output.
                    val options = MapSnapshotter.Options(
                        (format.width / 2f).roundToInt(),
                        (format.height / 2f).roundToInt(),
                    )
                        .withStyleBuilder(Style.Builder().fromUri(uri))
                        .withRegion(bounds)
                        .withPixelRatio(2f)
                        .withLogo(false)
                    val snapshotter = MapSnapshotter(context, options)
                    // A timeout cancels this coroutine, which also cancels the running
                    // snapshotter.
                    cont.invokeOnCancellation { runCatching { snapshotter.cancel() } }
                    snapshotter.start(
                        { result ->
                            if (cont.isActive) {
                                cont.resume(
                                    Snap(
                                        bitmap = result.bitmap,
                                        // Project with the same snapshot so route
                                        // lines up with the basemap.
                                        route = card.route.map {
                                            // The points come out in the snapshot bitmap's pixel
                                            // space; `draw` scales them to the canvas afterwards.
                                            result.pixelForLatLng(LatLng(it.lat, it.lon))
                                        },
                                    ),
                                )
                            }
                        },
                        { if (cont.isActive) cont.resume(null) },
                    )
                }
            }
        }
    }

    /**
     * Canvas y at which the stats block begins for each format. The scrim, the profile chart, the
     * fallback route box and the snapshot bounds are all placed relative to it.
     */
    private fun statsTop(format: ActivityFormat) = when (format) {
        ActivityFormat.STORY -> 1290f
        ActivityFormat.SQUARE -> 590f
        ActivityFormat.POST -> 820f
    }

    /** Projects the track with Web Mercator and fits it into [box]. */
    private fun fit(route: List<RoutePoint>, box: RectF): List<PointF> {
        // Without this check, `min()` and `max()` below would throw on an empty list.
        if (route.isEmpty()) return emptyList()
        fun mercX(lon: Double) = Math.toRadians(lon)
        fun mercY(lat: Double) = ln(tan(Math.PI / 4 + Math.toRadians(lat) / 2))
        val xs = route.map { mercX(it.lon) }; val ys = route.map { mercY(it.lat) }
        val minX = xs.min(); val maxX = xs.max(); val minY = ys.min(); val maxY = ys.max()
        // One scale for both axes keeps the track's shape. The 1e-9 floor prevents division by
        // zero for a route with no extent on an axis. Example: a 100×50 box with extents 0.02 and
        // 0.01 gives s = min(5000, 5000) = 5000.
        val s = min(box.width() / max(maxX - minX, 1e-9), box.height() / max(maxY - minY, 1e-9))
        val s2 = if (s.isInfinite()) 1.0 else s
        val cx = (minX + maxX) / 2; val cy = (minY + maxY) / 2
        // Points are centered on the box; y is subtracted because canvas y grows downward while
        // Mercator y grows northward.
        return route.indices.map { i ->
            PointF(
                box.centerX() + ((xs[i] - cx) * s2).toFloat(),
                box.centerY() - ((ys[i] - cy) * s2).toFloat(),
            )
        }
    }

    // ---------------------------------------------------------------------- paint

    private fun draw(
        card: ActivityCard, format: ActivityFormat, background: ActivityBackground,
        snap: Snap?, photo: Bitmap?,
    ): Bitmap {
        val W = format.width.toFloat(); val H = format.height.toFloat()
        // ARGB_8888 keeps an alpha channel, so a sticker with no backdrop stays transparent.
        val bmp = Bitmap.createBitmap(format.width, format.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val top = statsTop(format)
        val sticker = background == ActivityBackground.STICKER

        // ---- backdrop ----
        when {
            // MAP without a snapshot, and PHOTO without a photo, fall through to the dark
            // backdrop. STICKER matches no branch and draws nothing.
            background == ActivityBackground.MAP && snap != null ->
                c.drawBitmap(snap.bitmap, null, RectF(0f, 0f, W, H), Paint(Paint.FILTER_BITMAP_FLAG))
            background == ActivityBackground.PHOTO && photo != null ->
                drawCover(c, photo, W, H)
            !sticker -> drawDark(c, W, H)
        }

        // ---- route line ----
        val line = snap?.let { pixels ->
            // Rescale from snapshot pixels to buffer pixels.
            val sx = W / snap.bitmap.width; val sy = H / snap.bitmap.height
            // Scaling by the bitmap's real size keeps the route aligned however large the snapshot
            // came out.
            pixels.route.map { PointF(it.x * sx, it.y * sy) }
        } ?: run {
            // No map snapshot: fit the track into the panel area or a centered square.
            val box = when (background) {
                // MAP lands here only when the snapshot failed. When a profile chart will be
                // drawn, the box stops 210 px above the stats so it clears the chart, which spans
                // top-190 to top-40.
                ActivityBackground.DARK, ActivityBackground.MAP -> RectF(
                    90f, 190f, W - 90f,
                    top - if (card.profile.size > 1) 210f else 60f,
                )
                else -> {
                    // For photo and sticker cards, the route fills a centered square ending 40 px
                    // above the stats. Example: SQUARE (top 590) gives a side of min(W/2, 330).
                    val side = min(W * 0.50f, top - 260f)
                    RectF((W - side) / 2, top - side - 40f, (W + side) / 2, top - 40f)
                }
            }
            fit(card.route, box)
        }
        // A white casing (the halo) is used on photos and stickers, where a dark casing would be
        // hard to see.
        drawRoute(c, card, line, halo = background == ActivityBackground.PHOTO || sticker)

        // ---- legibility scrim (everything but stickers) ----
        if (!sticker) {
            // The bottom scrim fades in from 260 px above the stats, reaching 0xC8 alpha at 45%
            // and 0xEB at the bottom edge.
            val scrimTop = top - 260f
            c.drawRect(0f, scrimTop, W, H, Paint().apply {
                shader = LinearGradient(
                    0f, scrimTop, 0f, H,
                    intArrayOf(0x00000000, 0xC8000000.toInt(), 0xEB000000.toInt()),
                    floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP,
                )
            })
            // The top fade sits behind the branding on map and photo cards; the dark backdrop
            // needs none.
            if (background != ActivityBackground.DARK) {
                c.drawRect(0f, 0f, W, 260f, Paint().apply {
                    shader = LinearGradient(
                        0f, 0f, 0f, 260f, 0x96000000.toInt(), 0x00000000,
                        Shader.TileMode.CLAMP,
                    )
                })
            }
        }

        // The dark panel gets the profile as a chart just above the stats.
        if (background == ActivityBackground.DARK && card.profile.size > 1) {
            // This rectangle matches the space the fallback route box leaves free when the profile
            // has more than one value.
            profile(c, card.profile, RectF(90f, top - 190f, W - 90f, top - 40f))
        }

        // ---- branding (top) ----
        brand(c, 56f, 56f, onEffects = sticker)

        // ---- stats (bottom) ----
        var y = top + 70f
        // Shadowed text is used where the backdrop is busy or unknown.
        val glow = sticker || background == ActivityBackground.PHOTO

        // Header
        text(c, "${card.emoji}  ${card.title}", 64f, y, 56f, Color.WHITE, bold, W - 128f, glow)
        text(c, card.subtitle, 64f, y + 50f, 30f, MUTED, null, W - 128f, glow)
        y += 100f

        // The three big numbers.
        val colW = (W - 128f) / 3f
        // The square format has less height, so its big numbers are smaller.
        val bigSize = if (format == ActivityFormat.SQUARE) 62f else 72f
        // Each column holds a label and a value; only the first three stats are shown, and any
        // extra are dropped.
        card.big.take(3).forEachIndexed { i, s ->
            val x = 64f + colW * i
            text(c, s.label.uppercase(Locale.getDefault()), x, y + 34f, 26f, LABEL, bold, colW - 16f, glow)
            text(c, s.value, x, y + 34f + bigSize + 10f, bigSize, Color.WHITE, black, colW - 16f, glow)
        }
        // `y` now sits on the baseline of the big values.
        y += 34f + bigSize + 10f

        // Supporting row of up to three stats, only when there's room.
        if (card.small.isNotEmpty() && H - y > 150f) {
            y += 70f
            // The divider sits 44 px above the small labels' baseline.
            c.drawLine(64f, y - 44f, W - 64f, y - 44f, Paint().apply {
                color = 0x46FFFFFF; strokeWidth = 2f
            })
            card.small.take(3).forEachIndexed { i, s ->
                val x = 64f + colW * i
                text(c, s.label.uppercase(Locale.getDefault()), x, y, 22f, LABEL, bold, colW - 16f, glow)
                text(c, s.value, x, y + 50f, 42f, Color.WHITE, bold, colW - 16f, glow)
            }
            // This leaves `y` on the small values' baseline for the footer room check.
            y += 50f
        }

        // Footer line — only on non-sticker cards with room left.
        if (!sticker && H - y > 70f) {
            text(
                c,
                card.url?.removePrefix("https://") ?: "Made with Sora · appmaker.example/sora",
                64f, H - 44f, 26f, MUTED, null, W - 128f, false,
            )
        }
        return bmp
    }

    // --------------------------------------------------------------- backdrop bits

    private class Snap(val bitmap: Bitmap, val route: List<PointF>)

    /** Center-crop a photo to the canvas without distortion. */
    private fun drawCover(c: Canvas, photo: Bitmap, W: Float, H: Float) {
        /**
         * Taking the larger scale makes the photo cover the whole canvas, and the source rect is
         * the visible window in photo pixels. Example: a 4000×3000 photo on 1080×1920 gives scale
         * 0.64, a 1687.5×3000 window and left ≈ 1156.
         */
        val scale = max(W / photo.width, H / photo.height)
        val w = W / scale; val h = H / scale
        val left = ((photo.width - w) / 2f).roundToInt()
        val top = ((photo.height - h) / 2f).roundToInt()
        c.drawBitmap(
            photo,
            Rect(left, top, (left + w).roundToInt(), (top + h).roundToInt()),
            RectF(0f, 0f, W, H),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
    }

    private fun drawDark(c: Canvas, W: Float, H: Float) {
        c.drawRect(0f, 0f, W, H, Paint().apply {
            shader = LinearGradient(
                0f, 0f, W * 0.4f, H,
                intArrayOf(0xFF010206.toInt(), 0xFF081630.toInt(), 0xFF0E244A.toInt()),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
            )
        })
        // Faint 90 px grid.
        val grid = Paint().apply { color = 0x12FFFFFF; strokeWidth = 1.5f }
        // Grid lines start at 0 and repeat every 90 px across the whole canvas.
        var gx = 0f; while (gx < W) { c.drawLine(gx, 0f, gx, H, grid); gx += 90f }
        var gy = 0f; while (gy < H) { c.drawLine(0f, gy, W, gy, grid); gy += 90f }
    }

    /**
     * Decoded on first use. If decoding fails this stays null, and `brand` draws only the
     * wordmark.
     */
    private val logoBitmap by lazy {
        runCatching { BitmapFactory.decodeResource(context.resources, R.drawable.sora_logo) }.getOrNull()
    }

    private fun brand(c: Canvas, x: Float, y: Float, onEffects: Boolean) {
        val s = 76f
        logoBitmap?.let {
            c.drawBitmap(it, null, RectF(x, y, x + s, y + s), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        }
        // A max width of 0 turns off ellipsizing. The baseline sits at 68% of the logo height to
        // line up with the icon.
        text(c, "SORA", x + s + 18f, y + s * 0.68f, 40f, Color.WHITE, black, 0f, onEffects)
    }

    // --------------------------------------------------------------------- route

    private fun drawRoute(c: Canvas, card: ActivityCard, pts: List<PointF>, halo: Boolean) {
        // At least two points are needed to draw a line.
        if (pts.size < 2) return
        val path = Path().apply {
            pts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
        }
        // Casing, then the trail with one stroke per run of equal point color.
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            strokeWidth = if (halo) 20f else 17f
            color = if (halo) 0xEBFFFFFF.toInt() else 0x96000000.toInt()
        })
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            strokeWidth = 10f
        }
        // `pts[i]` must match `card.route[i]`; both `fit` and the snapshot produce one point per
        // route point. Each run starts at the previous point so runs join, and a segment takes the
        // color of its end point. Example: colors A,A,B,B draw 0→1 in A, then 1→2→3 in B.
        var i = 1
        while (i < pts.size) {
            val color = card.route[i].color
            val run = Path().apply { moveTo(pts[i - 1].x, pts[i - 1].y) }
            while (i < pts.size && card.route[i].color == color) { run.lineTo(pts[i].x, pts[i].y); i++ }
            fill.color = color
            c.drawPath(run, fill)
        }
        // The start dot is green and the end dot is red.
        drawRouteDot(c, pts.first(), 0xFF34C759.toInt())
        drawRouteDot(c, pts.last(), 0xFFFF3B30.toInt())
    }

    private fun drawRouteDot(c: Canvas, p: PointF, color: Int) {
        // The white disc is drawn first, so it shows as a 6 px ring around the colored dot.
        c.drawCircle(p.x, p.y, 17f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE })
        c.drawCircle(p.x, p.y, 11f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    }

    private fun profile(c: Canvas, values: List<Double>, r: RectF) {
        // The caller ensures there are at least two values. Forcing hi ≥ lo+1 avoids dividing by
        // zero, so a flat profile lies along the bottom edge.
        val lo = values.min(); val hi = values.max().coerceAtLeast(lo + 1.0)
        val area = Path().apply {
            moveTo(r.left, r.bottom)
            values.forEachIndexed { i, v ->
                val x = r.left + r.width() * i / (values.size - 1)
                // Values are normalized to 0–1 between `lo` and `hi`, then mapped upward from the
                // rect's bottom.
                val y = (r.bottom - (v - lo) / (hi - lo) * r.height()).toFloat()
                lineTo(x, y)
            }
            lineTo(r.right, r.bottom)
            close()
        }
        c.drawPath(area, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, r.top, 0f, r.bottom, 0xAAFF7A00.toInt(), 0x14FF7A00, Shader.TileMode.CLAMP)
        })
    }

    // -------------------------------------------------------------------- type

    private val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    /**
     * Heavy font used for the wordmark and the big numbers.
     */
    private val black = Typeface.create("sans-serif-black", Typeface.NORMAL)

    /** Draws one line, ellipsizing against [max]. Shadow for busy backdrops. */
    private fun text(
        c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int,
        face: Typeface?, max: Float, shadow: Boolean,
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size; this.color = color; typeface = face ?: Typeface.DEFAULT
            // The shadow's blur and offset scale with text size.
            if (shadow) setShadowLayer(size * 0.18f, 0f, size * 0.06f, 0xC8000000.toInt())
        }
        var t = s
        if (max > 0 && paint.measureText(t) > max) {
            // Characters are removed from the end until the text plus the ellipsis fits. At least
            // one character is always kept, even if it still overflows.
            while (t.length > 1 && paint.measureText("$t…") > max) t = t.dropLast(1)
            t += "…"
        }
        c.drawText(t, x, y, paint)
    }

    companion object {
        /**
         * Muted color for subtitles and the footer; LABEL is used for stat labels.
         */
        private val MUTED = 0xD7D6E4F7.toInt()
        private val LABEL = 0xC8FFFFFF.toInt()
    }
}
