/*
 * Renders a jump as a shareable card bitmap, in one of the layouts chosen by CardFormat. render
 * first awaits a MapLibre snapshot of the padded track region on the main thread and converts the
 * track and target coordinates to snapshot pixels. It then draws the sky, map, route, altitude
 * profile, stat tiles, header, footer and optional QR code on Dispatchers.Default. If the snapshot
 * is missing, a local Web Mercator fit over a grid replaces it. One phase-to-color map colors the
 * route segments, phase dots, profile fills and tile accents, so these always agree.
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
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.peldafen.sora.core.calc.AltitudeUnit
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.core.maps.MapLayerConfig
import com.peldafen.sora.core.maps.MapStyleRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.Style
import org.maplibre.android.snapshotter.MapSnapshot
import org.maplibre.android.snapshotter.MapSnapshotter

/**
 * Context is used to create the MapSnapshotter and decode the logo resource; styles supplies the
 * map style URI for the chosen base layer.
 */
class ShareCardRenderer(
    private val context: Context,
    private val styles: MapStyleRepository,
) {

    /**
     * Keys are the phase strings stored on track points. Lookups with a `?:` fall back to white
     * for any other phase, and every getValue call here uses a key present in this map.
     */
    private val phaseColor = mapOf(
        "CLIMB" to Color.rgb(158, 158, 158),
        "FREEFALL" to Color.rgb(255, 94, 58),
        "CANOPY" to Color.rgb(0, 229, 255),
        "LANDED" to Color.rgb(52, 199, 89),
        "GROUND" to Color.rgb(176, 176, 176),
    )

    private val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

    /** Renders a card bitmap; the map snapshot is awaited for at most 25 seconds. */
    suspend fun render(input: CardInput, format: CardFormat, map: CardMap): Bitmap {
        // Pixel rectangle of the map inside the card, which also sizes the snapshot request. LINK
        // puts the map flush in the left 630 px square with no rounding, and its text column
        // starts at x=660.
        val mapRect = when (format) {
            CardFormat.POST -> RectF(40f, 165f, 1040f, 985f)
            CardFormat.STORY -> RectF(40f, 230f, 1040f, 1330f)
            CardFormat.LINK -> RectF(0f, 0f, 630f, 630f)
        }
        // Suspends until the snapshot arrives, fails or times out; null selects the Mercator
        // fallback in drawMap.
        val snap = snapshot(input, mapRect, map)
        // All Canvas drawing runs off the main thread; only the snapshotter needs the main thread.
        return withContext(Dispatchers.Default) { draw(input, format, mapRect, snap) }
    }

    private fun draw(
        input: CardInput,
        format: CardFormat,
        mapRect: RectF,
        snap: Snap?,
    ): Bitmap {
        // A fresh bitmap is created on every call and handed to the caller.
        val bmp = Bitmap.createBitmap(format.width, format.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        drawSky(c, format.width.toFloat(), format.height.toFloat())
        val s = ShareStats.from(input.jump, input.track)

        drawMap(c, mapRect, input, snap, rounded = format != CardFormat.LINK)

        when (format) {
            CardFormat.POST -> {
                // Despite its name, this is the width reserved at the right of the header for the
                // QR code at x=920..1040. 1040 − 150 leaves the title ending at 890, a 30 px gap
                // before the code.
                val bottomPad = if (input.url != null) 150f else 0f
                header(c, input, 40f, 30f, 1040f, big = false, reserveRight = bottomPad)
                input.url?.let { qr(c, it, RectF(920f, 34f, 1040f, 154f)) }
                profile(c, input.track, RectF(40f, 1000f, 1040f, 1135f))
                tiles(c, statTiles(s, input.units).take(4), RectF(40f, 1150f, 1040f, 1285f), cols = 4)
                footer(c, input.url, 40f, 1325f)
            }
            CardFormat.STORY -> {
                // 180 px is reserved, so the title ends at 860, 40 px left of the QR code drawn at
                // x=900 below.
                header(c, input, 40f, 56f, 1040f, big = true, reserveRight = if (input.url != null) 180f else 0f)
                profile(c, input.track, RectF(40f, 1360f, 1040f, 1540f))
                tiles(c, statTiles(s, input.units).take(6), RectF(40f, 1570f, 1040f, 1790f), cols = 3)
                footer(c, input.url, 40f, 1870f)
                input.url?.let { qr(c, it, RectF(900f, 60f, 1040f, 200f)) }
            }
            CardFormat.LINK -> {
                logo(c, 660f, 30f, 120f)
                text(c, JumpSharePayload.title(input.jump), 660f, 200f, 38f, Color.WHITE, bold, maxWidth = 510f)
                text(c, subtitle(input), 660f, 240f, 26f, MUTED, maxWidth = 510f)
                tiles(c, statTiles(s, input.units).take(4), RectF(660f, 270f, 1170f, 530f), cols = 2)
                val site = input.url?.removePrefix("https://") ?: "sharecards.example/app"
                text(c, site, 660f, 585f, 24f, MUTED, maxWidth = 510f)
            }
        }
        return bmp
    }

    // ── Map snapshot ──────────────────────────────────────────────────────────

    private suspend fun snapshot(input: CardInput, rect: RectF, map: CardMap): Snap? {
        // With fewer than two points the region would be a point or empty, so no snapshot is
        // requested.
        if (input.track.size < 2) return null
        val bounds = padded(input)
        // Any failure building the style, thrown or null, skips the snapshot instead of failing
        // the render.
        val styleUri = runCatching { styles.build(MapLayerConfig(map.baseId), emptyList()).uri }.getOrNull()
            ?: return null
        // On timeout the inner coroutine is cancelled, which triggers snapshotter.cancel() below,
        // and null is returned.
        return withTimeoutOrNull(25_000L) {
            withContext(Dispatchers.Main) {
                // Half the rect size at pixel ratio 2 asks for a bitmap of roughly rect size.
                // drawMap still scales by the bitmap's real size, so any mismatch is harmless.
                suspendCancellableCoroutine<Snap?> { cont ->
                    val options = MapSnapshotter.Options(
                        (rect.width() / 2f).roundToInt(),
                        (rect.height() / 2f).roundToInt(),
                    )
                        .withStyleBuilder(Style.Builder().fromUri(styleUri))
                        .withRegion(bounds)
                        .withPixelRatio(2f)
                        .withLogo(false)
                    val snapshotter = MapSnapshotter(context, options)
                    // Errors thrown while cancelling are swallowed so cancellation itself cannot
                    // fail.
                    cont.invokeOnCancellation { runCatching { snapshotter.cancel() } }
                    // Both callbacks check isActive, so a result arriving after timeout or
                    // cancellation never resumes the continuation a second time.
                    snapshotter.start(
                        MapSnapshotter.SnapshotReadyCallback { snap ->
                            if (cont.isActive) cont.resume(project(snap, input))
                        },
                        MapSnapshotter.ErrorHandler { _ -> if (cont.isActive) cont.resume(null) },
                    )
                }
            }
        }
    }

    /**
     * Converts coordinates while the MapSnapshot is in hand. The resulting points are in
     * snapshot-bitmap pixels, not card pixels, and the target is projected only when both its
     * latitude and longitude exist.
     */
    private fun project(snap: MapSnapshot, input: CardInput): Snap {
        val track = input.track.map { snap.pixelForLatLng(LatLng(it.latitude, it.longitude)) }
        val target = input.dz?.let { dz ->
            val lat = dz.targetLat ?: return@let null
            val lon = dz.targetLon ?: return@let null
            snap.pixelForLatLng(LatLng(lat, lon))
        }
        return Snap(snap.bitmap, track, target)
    }

    /**
     * Bounding box of the track plus the drop-zone target. The extremes start inverted so the
     * first point sets them, and callers guarantee at least two track points.
     */
    private fun padded(input: CardInput): org.maplibre.android.geometry.LatLngBounds {
        var minLat = 90.0; var maxLat = -90.0; var minLon = 180.0; var maxLon = -180.0
        fun add(lat: Double, lon: Double) {
            minLat = min(minLat, lat); maxLat = max(maxLat, lat)
            minLon = min(minLon, lon); maxLon = max(maxLon, lon)
        }
        input.track.forEach { add(it.latitude, it.longitude) }
        input.dz?.let { dz ->
            val lat = dz.targetLat; val lon = dz.targetLon
            if (lat != null && lon != null) add(lat, lon)
        }
        // Pad the box on every side, with a minimum margin for tiny tracks.
        val pad = 0.12
        // Example: a latitude span of 0.02° pads by 0.0024° per side. A span of 0.005° would give
        // 0.0006°, so it is raised to the 0.0015° floor.
        val h = max((maxLat - minLat) * pad, 0.0015)
        val w = max((maxLon - minLon) * pad, 0.0015)
        return org.maplibre.android.geometry.LatLngBounds.Builder()
            .include(LatLng(maxLat + h, maxLon + w))
            .include(LatLng(minLat - h, minLon - w))
            .build()
    }

    /**
     * The map, overlays and route are drawn inside a save/restore so the rounded clip ends at this
     * rect. The try/finally restores the canvas even if drawing throws.
     */
    private fun drawMap(c: Canvas, rect: RectF, input: CardInput, snap: Snap?, rounded: Boolean) {
        val save = c.save()
        try {
            if (rounded) {
                val clip = Path().apply { addRoundRect(rect, 36f, 36f, Path.Direction.CW) }
                c.clipPath(clip)
            }
            val bg = Paint().apply { color = Color.rgb(11, 37, 82) }
            c.drawRect(rect, bg)

            val track: List<PointF>
            val target: PointF?
            if (snap != null) {
                // The snapshot is stretched into the rect. sx and sy then map snapshot pixels to
                // card pixels, so a 1000 px-wide bitmap in a 1000 px-wide rect gives sx = 1.
                c.drawBitmap(snap.bitmap, null, rect, Paint(Paint.FILTER_BITMAP_FLAG))
                val sx = rect.width() / snap.bitmap.width
                val sy = rect.height() / snap.bitmap.height
                fun map(p: PointF) = PointF(rect.left + p.x * sx, rect.top + p.y * sy)
                track = snap.track.map(::map)
                target = snap.target?.let(::map)
                // A light black wash over the map raises contrast for the route and dots drawn
                // next.
                val dim = Paint().apply { color = Color.argb(40, 0, 0, 0) }
                c.drawRect(rect, dim)
            } else {
                val proj = mercatorFit(input, rect)
                // px is built by mapping input.track one-to-one in both branches; drawTrack relies
                // on px and track having the same indices.
                track = input.track.map { proj(it.latitude, it.longitude) }
                target = input.dz?.let { dz ->
                    val la = dz.targetLat; val lo = dz.targetLon
                    if (la != null && lo != null) proj(la, lo) else null
                }
                gridLines(c, rect)
            }
            drawTrack(c, input, track, target)
        } finally {
            c.restoreToCount(save)
        }

        // The border and north arrow are drawn after the restore, so the clip does not cut them.
        if (rounded) {
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 3f; color = Color.argb(60, 255, 255, 255)
            }
            c.drawRoundRect(rect, 36f, 36f, stroke)
        }
        northArrow(c, rect.right - 60f, rect.top + 70f)
    }

    // Web-Mercator fit used when no map snapshot is available.
    private fun mercatorFit(input: CardInput, rect: RectF): (Double, Double) -> PointF {
        // Standard Mercator y in radians: ln(tan(π/4 + φ/2)).
        fun my(lat: Double): Double = ln(tan(PI / 4 + Math.toRadians(lat) / 2))
        val xs = input.track.map { Math.toRadians(it.longitude) }
        val ys = input.track.map { my(it.latitude) }
        // Empty tracks collapse every bound to 0.0 instead of failing.
        val minX = xs.minOrNull() ?: 0.0; val maxX = xs.maxOrNull() ?: 0.0; val minY = ys.minOrNull() ?: 0.0; val maxY = ys.maxOrNull() ?: 0.0
        // The larger extent is floored at 1e-6 to avoid division by zero, then enlarged 25% for
        // margin. Example: an extent of 0.001 rad in a 1000×820 rect gives scale 820 / 0.00125 =
        // 656000, so the track spans 656 px on its longer axis.
        val span = max(max(maxX - minX, maxY - minY), 1e-6) * 1.25
        val scale = min(rect.width(), rect.height()) / span
        val cx = (minX + maxX) / 2
        val cy = (minY + maxY) / 2
        return { lat, lon ->
            val x = rect.centerX() + ((Math.toRadians(lon) - cx) * scale).toFloat()
            // Subtracted because canvas y grows downward while Mercator y grows northward.
            val y = rect.centerY() - ((my(lat) - cy) * scale).toFloat()
            PointF(x, y)
        }
    }

    private fun drawTrack(
        c: Canvas,
        input: CardInput,
        px: List<PointF>,
        target: PointF?,
    ) {
        val track = input.track
        val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 14f; strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND; color = Color.argb(140, 0, 0, 0)
        }
        // Paint(halo) copies the halo settings, so the colored line keeps the round caps and joins
        // but is thinner and sits inside the dark edge.
        val line = Paint(halo).apply { strokeWidth = 8f }
        // Halo underlay for contrast against the map.
        val ribbon = Path()
        // One continuous path through all points forms the halo under the colored segments.
        px.forEachIndexed { i, p -> if (i == 0) ribbon.moveTo(p.x, p.y) else ribbon.lineTo(p.x, p.y) }
        c.drawPath(ribbon, halo)
        // Per-phase colored segments along the same path.
        var i = 1
        // Splits the route into runs of consecutive points sharing a phase. Each run starts at the
        // previous point so runs join without gaps. Example: phases CLIMB, CLIMB, FREEFALL,
        // FREEFALL give a CLIMB segment 0→1 and a FREEFALL segment 1→3.
        while (i < track.size) {
            val phase = track[i].phase
            val seg = Path()
            seg.moveTo(px[i - 1].x, px[i - 1].y)
            while (i < track.size && track[i].phase == phase) {
                seg.lineTo(px[i].x, px[i].y); i++
            }
            line.color = phaseColor[phase] ?: Color.WHITE
            c.drawPath(seg, line)
        }
        drawTrackDot(
            px, c, track.indexOfFirst { it.phase == "FREEFALL" },
            phaseColor.getValue("FREEFALL"),
            13f,
        )
        drawTrackDot(px, c, track.indexOfFirst { it.phase == "CANOPY" }, phaseColor.getValue("CANOPY"), 13f)
        // Without a LANDED point, the landing dot goes on the last point. For an empty track
        // lastIndex is −1, and drawTrackDot skips it.
        val landed = track.indexOfFirst { it.phase == "LANDED" }.takeIf { it >= 0 } ?: track.lastIndex
        drawTrackDot(px, c, landed, phaseColor.getValue("LANDED"), 13f)
        // The target is drawn as a yellow ring of radius 18 with a 56 px crosshair.
        if (target != null) {
            val t = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 5f; color = Color.rgb(255, 214, 0)
            }
            c.drawCircle(target.x, target.y, 18f, t)
            c.drawLine(target.x - 28f, target.y, target.x + 28f, target.y, t)
            c.drawLine(target.x, target.y - 28f, target.x, target.y + 28f, t)
        }
    }

    private fun drawTrackDot(px: List<PointF>, c: Canvas, idx: Int, color: Int, radius: Float) {
        // A negative index means the phase never occurs, so no dot is drawn.
        if (idx < 0) return
        val p = px[idx]
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE }
        // A white disc 5 px larger than the colored dot gives it an outline.
        c.drawCircle(p.x, p.y, radius + 5f, ring)
        c.drawCircle(p.x, p.y, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    }

    /**
     * Draws a fixed upward-pointing arrow on a dark disc; no map rotation is read.
     */
    private fun northArrow(c: Canvas, x: Float, y: Float) {
        val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(170, 6, 20, 46) }
        c.drawCircle(x, y, 30f, disc)
        val n = Path().apply {
            moveTo(x, y - 20f); lineTo(x + 11f, y + 12f); lineTo(x, y + 5f); lineTo(x - 11f, y + 12f); close()
        }
        c.drawPath(n, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
    }

    /**
     * Lines every 80 px from the rect's top-left edge, stopping before the right and bottom edges.
     * The rounded clip trims them at the corners.
     */
    private fun gridLines(c: Canvas, rect: RectF) {
        val g = Paint().apply { color = Color.argb(30, 255, 255, 255); strokeWidth = 1f }
        var x = rect.left
        while (x < rect.right) { c.drawLine(x, rect.top, x, rect.bottom, g); x += 80f }
        var y = rect.top
        while (y < rect.bottom) { c.drawLine(rect.left, y, rect.right, y, g); y += 80f }
    }

    /**
     * Draws an area chart with time on x from the first point and AGL on y, scaled to the highest
     * AGL. The span is floored at 1 ms and the maximum at 1 m to avoid division by zero.
     */
    private fun profile(c: Canvas, track: List<TrackPointEntity>, r: RectF) {
        if (track.size < 2) return
        c.drawRoundRect(
            r, 24f, 24f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PANEL },
        )
        val inner = RectF(r.left + 24f, r.top + 18f, r.right - 24f, r.bottom - 18f)
        val t0 = track.first().timeMillis
        val span = max(1L, track.last().timeMillis - t0).toFloat()
        val maxAgl = max(1.0, track.maxOf { it.aglM }).toFloat()
        // Example: with POST's inner width of 952, a point 30 s into a 60 s track lands at x = 64
        // + 476 = 540.
        fun pt(p: TrackPointEntity) = PointF(
            inner.left + (p.timeMillis - t0) / span * inner.width(),
            inner.bottom - p.aglM.toFloat() / maxAgl * inner.height(),
        )
        // Same phase-run grouping as the route. Each run becomes a polygon closed down to the
        // baseline, starting at the previous point so adjacent fills touch.
        var i = 1
        while (i < track.size) {
            val phase = track[i].phase
            val seg = Path()
            var last = pt(track[i - 1])
            seg.moveTo(last.x, inner.bottom)
            seg.lineTo(last.x, last.y)
            while (i < track.size && track[i].phase == phase) {
                last = pt(track[i]); seg.lineTo(last.x, last.y); i++
            }
            seg.lineTo(last.x, inner.bottom)
            seg.close()
            val color = phaseColor[phase] ?: Color.WHITE
            // The phase color at alpha 150, so the fills stay translucent over the panel.
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)) }
            c.drawPath(seg, fill)
        }
    }

    // ── Stats + text ──────────────────────────────────────────────────────────

    private fun statTiles(s: ShareStats, u: UnitPrefs): List<Tile> {
        val ftUnit = u.altitude == AltitudeUnit.FEET
        return listOf(
            Tile("EXIT", fmtAlt(ftUnit, s.exitAltM)),
            Tile("FREEFALL", fmtDur(s.freefallS), phaseColor.getValue("FREEFALL")),
            Tile("MAX FALL RATE", fmtSpd(ftUnit, s.maxFallMps), phaseColor.getValue("FREEFALL")),
            Tile("UNDER CANOPY", fmtDur(s.canopyS), phaseColor.getValue("CANOPY")),
            Tile("OPENING", fmtAlt(ftUnit, s.deployAltM)),
            Tile(
                if (s.landingToTargetM != null) "FROM TARGET" else "GLIDE",
                if (s.landingToTargetM != null) fmtDist(ftUnit, s.landingToTargetM)
                else s.glide?.let { "%.1f : 1".format(Locale.US, it) } ?: "—",
                phaseColor.getValue("CANOPY"),
            ),
        )
    }

    /**
     * Thousands separators come from %,d in US locale. Example: 4000 m in feet gives 13123.36,
     * printed as "13,123 ft". Null becomes a dash.
     */
    private fun fmtAlt(ft: Boolean, m: Double?): String =
        m?.let { if (ft) "%,d ft".format(Locale.US, (it * 3.28084).roundToInt()) else "%,d m".format(Locale.US, it.roundToInt()) } ?: "—"

    /**
     * Example: 50 m/s gives 112 mph (111.85 rounded) or 180 km/h.
     */
    private fun fmtSpd(ft: Boolean, mps: Double?): String =
        mps?.let { if (ft) "${(it * 2.236936).roundToInt()} mph" else "${(it * 3.6).roundToInt()} km/h" } ?: "—"

    /**
     * Example: 59 gives "59 s" and 75 gives "1m 15s".
     */
    private fun fmtDur(sec: Int?): String =
        sec?.let { if (it < 60) "$it s" else "${it / 60}m ${it % 60}s" } ?: "—"

    /**
     * Miles start at 1609 m, so 1609 m shows "1.0 mi" while 500 m shows "1640 ft". Metric switches
     * to km at 1000 m.
     */
    private fun fmtDist(ft: Boolean, m: Double?): String =
        m?.let {
            if (ft) {
                if (it >= 1609.0) "%.1f mi".format(Locale.US, it / 1609.344) else "${(it * 3.28084).roundToInt()} ft"
            } else {
                if (it >= 1000.0) "%.1f km".format(Locale.US, it / 1000.0) else "${it.roundToInt()} m"
            }
        } ?: "—"

    /**
     * Lays tiles out row-major in a grid whose row count is rounded up. Example: STORY's six tiles
     * in three columns give widths of (1000 − 32) / 3 ≈ 322.7 and heights of (220 − 16) / 2 = 102.
     */
    private fun tiles(c: Canvas, tiles: List<Tile>, r: RectF, cols: Int) {
        val rows = (tiles.size + cols - 1) / cols
        val gap = 16f
        val w = (r.width() - gap * (cols - 1)) / cols
        val h = (r.height() - gap * (rows - 1)) / rows
        tiles.forEachIndexed { i, tile ->
            val col = i % cols; val row = i / cols
            val left = r.left + col * (w + gap)
            val top = r.top + row * (h + gap)
            val box = RectF(left, top, left + w, top + h)
            c.drawRoundRect(box, 22f, 22f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PANEL })
            text(c, tile.label, left + 20f, top + 36f, 22f, MUTED, bold, maxWidth = w - 30f)
            // The value font shrinks with the tile height. Example: a 102 px tile gives 42.84
            // instead of 48.
            val valueSize = min(48f, h * 0.42f)
            text(c, tile.value, left + 20f, box.bottom - 24f, valueSize, tile.accent, bold, maxWidth = w - 30f)
        }
    }

    /**
     * The logo square sits at (left, top), and both text lines start 22 px to its right and end
     * reserveRight short of right.
     */
    private fun header(
        c: Canvas,
        input: CardInput,
        left: Float,
        top: Float,
        right: Float,
        big: Boolean,
        reserveRight: Float,
    ) {
        val logoSize = if (big) 150f else 112f
        logo(c, left, top, logoSize)
        val tx = left + logoSize + 22f
        val titleSize = if (big) 46f else 38f
        val subSize = if (big) 30f else 26f
        // Baseline near the logo's middle. Example: POST gives 30 + 50.4 + 13.3 = 93.7, with the
        // subtitle at 93.7 + 26 + 14 = 133.7.
        val baseY = top + logoSize * 0.45f + titleSize * 0.35f
        val textRight = right - reserveRight
        text(c, JumpSharePayload.title(input.jump), tx, baseY, titleSize, Color.WHITE, bold, maxWidth = textRight - tx)
        text(c, subtitle(input), tx, baseY + subSize + 14f, subSize, MUTED, maxWidth = textRight - tx)
    }

    /**
     * Joins jumper, date, jump type and aircraft with " · ", dropping a null or blank jumper and
     * blank type or aircraft. The date uses the device locale and is always present.
     */
    private fun subtitle(input: CardInput): String {
        val dateText = SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(input.jump.startedAt))
        return listOfNotNull(
            input.jumper?.takeIf { it.isNotBlank() },
            dateText,
            input.jump.jumpType.takeIf { it.isNotBlank() },
            input.jump.aircraft.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
    }

    private fun footer(c: Canvas, url: String?, left: Float, y: Float) {
        val site = url?.removePrefix("https://") ?: "Made with Sora · sharecards.example/app"
        text(c, site, left, y, 28f, MUTED)
    }

    private fun qr(c: Canvas, content: String, r: RectF) {
        val size = r.width().roundToInt()
        // Encoding failures skip the whole code, including its white plate.
        val matrix = runCatching {
            QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        }.getOrNull() ?: return
        c.drawRoundRect(r, 18f, 18f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        val px = Paint().apply { color = Color.rgb(6, 20, 46) }
        // cell scales the matrix into the rect. The extra 0.5 px on each module overlaps
        // neighbours so fractional cell sizes leave no seams.
        val cell = r.width() / matrix.width
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix.get(x, y)) c.drawRect(
                r.left + x * cell, r.top + y * cell,
                r.left + (x + 1) * cell + 0.5f, r.top + (y + 1) * cell + 0.5f, px,
            )
        }
    }

    /**
     * Decoded once on first use. A decode failure leaves it null, and logo then draws nothing.
     */
    private val logoBitmap: Bitmap? by lazy {
        runCatching { BitmapFactory.decodeResource(context.resources, com.peldafen.sora.R.drawable.sora_logo) }.getOrNull()
    }

    private fun logo(c: Canvas, x: Float, y: Float, size: Float) {
        val b = logoBitmap ?: return
        c.drawBitmap(b, null, RectF(x, y, x + size, y + size), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    /**
     * y is the text baseline. maxWidth 0 means no limit; otherwise characters are dropped from the
     * end until the text plus "…" fits, keeping at least one character.
     */
    private fun text(
        c: Canvas,
        s: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int,
        face: Typeface? = null,
        maxWidth: Float = 0f,
    ) {
        if (size <= 0f) return
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; this.color = color; typeface = face ?: Typeface.DEFAULT }
        var out = s
        if (maxWidth > 0f && p.measureText(out) > maxWidth) {
            while (out.length > 1 && p.measureText("$out…") > maxWidth) out = out.dropLast(1)
            out += "…"
        }
        c.drawText(out, x, y, p)
    }

    /**
     * Vertical three-stop gradient from dark navy at the top to lighter blue, filling the whole
     * card.
     */
    private fun drawSky(c: Canvas, w: Float, h: Float) {
        val grad = Paint().apply {
            shader = LinearGradient(
                0f, 0f, 0f, h,
                intArrayOf(Color.rgb(6, 20, 46), Color.rgb(11, 60, 122), Color.rgb(19, 74, 138)),
                floatArrayOf(0f, 0.6f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        c.drawRect(0f, 0f, w, h, grad)
    }

    /**
     * Track and target points here are in snapshot-bitmap pixels; drawMap rescales them to the
     * card.
     */
    private class Snap(val bitmap: Bitmap, val track: List<PointF>, val target: PointF?)
    private data class Tile(val label: String, val value: String, val accent: Int = Color.WHITE)

    companion object {
        /**
         * Secondary text color for subtitles, labels and footers.
         */
        private val MUTED = Color.rgb(159, 182, 214)
        /**
         * Translucent white fill for the profile and tile panels.
         */
        private val PANEL = Color.argb(28, 255, 255, 255)
    }
}
