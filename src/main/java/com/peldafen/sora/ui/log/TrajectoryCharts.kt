/*
 * Draws trajectory charts on a Compose Canvas: a labelled side profile of height against
 * horizontal distance that can be scrubbed and can overlay other jumps, plus small unlabelled side
 * and top-down thumbnails. Each composable finds bounds from its points, maps metres to pixels
 * through local x/y functions, and passes the points to the shared polyline helper, which strokes
 * runs of the same phase colour. The side profile's only state is the cursor x in pixels. It
 * resets whenever the main list changes, drag and tap set it, and the draw pass snaps it to the
 * nearest point.
 */
package com.peldafen.sora.ui.log

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldafen.sora.core.calc.Trajectory
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import kotlin.math.roundToInt

// Pure-Canvas side and top views of a reconstructed trajectory.
// FREEFALL / CANOPY / climb are colour-coded so the story reads at a glance.

val FreefallColor = Color(0xFFFF5E3A)
val CanopyColor = Color(0xFF00B8D4)
val ClimbColor = Color(0xFF9E9E9E)

/** Multi-jump overlay palette. */
private val OVERLAY = listOf(
    0xFF2979FF, 0xFFFF9100, 0xFF00C853, 0xFFD500F9,
    0xFFFF1744, 0xFF00B8D4, 0xFFFFD600, 0xFF6D4C41,
).map { Color(it) }

/**
 * Any phase other than FREEFALL or CANOPY falls back to the grey climb colour.
 */
fun phaseColor(p: Trajectory.Phase): Color = when (p) {
    Trajectory.Phase.FREEFALL -> FreefallColor
    Trajectory.Phase.CANOPY -> CanopyColor
    else -> ClimbColor
}

@Composable
fun SideProfileChart(
    main: List<Trajectory.SidePoint>,
    units: UnitPrefs,
    modifier: Modifier = Modifier,
    others: List<List<Trajectory.SidePoint>> = emptyList(),
    height: Dp = 240.dp,
    interactive: Boolean = true,
) {
    // Theme colours are read here during composition because the Canvas draw lambda is not
    // composable and cannot read MaterialTheme.
    val measurer = rememberTextMeasurer()
    val axisLine = MaterialTheme.colorScheme.outlineVariant
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val ringColor = MaterialTheme.colorScheme.surface
    val cursorTextColor = MaterialTheme.colorScheme.onSurface

    // Cursor position (canvas x px) — follows both drag and tap so a tap
    // drops the scrubber instead of just going on press-and-move.
    var cursorX by remember(main) { mutableStateOf<Float?>(null) }

    val curves = others + listOf(main)
    // Bounds take in every curve so overlays share one scale. The range always includes 0 and
    // reaches at least 50 m. An empty curve yields 0.0 instead of throwing, so with no points the
    // axis spans 0..50 m.
    val maxX = maxOf(50.0, curves.maxOf { c -> c.maxOfOrNull { it.distanceM } ?: 0.0 })
    val minX = minOf(0.0, curves.minOf { c -> c.minOfOrNull { it.distanceM } ?: 0.0 })
    // Height is floored at 100 m and then given 5% headroom. For example, an exit at 4000 m gives
    // maxY 4200, so the top of the track sits below the plot edge.
    val maxY = maxOf(100.0, curves.maxOf { c -> c.maxOfOrNull { it.heightM } ?: 0.0 }) * 1.05

    // summarize may return null, and its nullable fields go straight to the Units formatters.
    val summary = Trajectory.summarize(main)
    val a11y = "Side view: exit at ${Units.altitudeFromMeters(summary?.exitHeightM, units)}, " +
        "${Units.distance(summary?.totalDistanceM, units)} flown horizontally"

    // Pointer handlers are keyed on main, so they restart with new data. Drag end leaves the
    // cursor where it was, so the readout stays after release.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .semantics { contentDescription = a11y }
            .then(
                if (!interactive) Modifier else Modifier
                    .pointerInput(main) { detectDragGestures(onDragEnd = {}) { c, _ -> cursorX = c.position.x } }
                    .pointerInput(main) { detectTapGestures { o -> cursorX = o.x } }
            )
    ) {
        // Margins in pixels: the left one holds the altitude labels and the bottom one holds the
        // distance labels.
        val left = 48.dp.toPx(); val bottom = 20.dp.toPx(); val top = 6.dp.toPx(); val right = 8.dp.toPx()
        val w = size.width - left - right
        val h = size.height - bottom - top
        val labelStyle = TextStyle(color = labelColor, fontSize = 10.sp)
        val cursorStyle = TextStyle(color = cursorTextColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)

        // Linear map from distance to pixels. For example, with minX -100, maxX 900, w 300 and
        // left 48, a distance of 400 m maps to 48 + 0.5 * 300 = 198.
        fun x(d: Double) = left + ((d - minX) / (maxX - minX) * w).toFloat()
        // Inverted because canvas y grows downward: 0 m lands at top + h and maxY lands at top.
        fun y(hM: Double) = top + (h - (hM / maxY * h)).toFloat()

        // Horizontal baselines + altitude labels (units-aware)
        for (i in 0..4) {
            // Dividing out the 1.05 headroom puts the top gridline at the data maximum. With maxY
            // 4200 the lines fall at 0, 1000, 2000, 3000 and 4000 m.
            val alt = maxY / 1.05 * i / 4.0
            val yy = y(alt)
            drawLine(axisLine, Offset(left, yy), Offset(left + w, yy), strokeWidth = 1f)
            val res = measurer.measure(Units.altitudeFromMeters(alt, units), labelStyle)
            drawText(res, topLeft = Offset(left - res.size.width - 4.dp.toPx(), yy - res.size.height / 2f))
        }
        // Vertical distance grid
        for (i in 0..4) {
            val d = minX + (maxX - minX) * i / 4.0
            val xx = x(d)
            drawLine(axisLine.copy(alpha = 0.5f), Offset(xx, top), Offset(xx, top + h), strokeWidth = 1f)
            val res = measurer.measure(Units.distance(d, units), labelStyle)
            // The label is centred under its gridline but clamped to the plot width, so the first
            // and last labels do not spill past the edges.
            drawText(res, topLeft = Offset((xx - res.size.width / 2f).coerceIn(left, left + w - res.size.width), top + h + 3.dp.toPx()))
        }

        // Multi-jump overlay (translucent), then the main track colour-coded
        others.forEachIndexed { i, pts ->
            polyline(pts, { x(it.distanceM) }, { y(it.heightM) }, { OVERLAY[i % OVERLAY.size].copy(alpha = 0.45f) }, 1.5.dp.toPx())
        }
        // The main track is drawn after the overlays so it sits on top of them.
        polyline(main, { x(it.distanceM) }, { y(it.heightM) }, { phaseColor(it.phase) }, 3.dp.toPx())

        if (main.isNotEmpty()) {
            // The exit is the first point at or after time zero. If every point precedes exit, the
            // first point is used instead.
            val exit = main.firstOrNull { it.secondsFromExit >= 0 } ?: main.first()
            mark(Offset(x(exit.distanceM), y(exit.heightM)), FreefallColor, ringColor)
            // Only the first canopy point after exit gets a marker. If there is none, no canopy
            // marker is drawn.
            main.firstOrNull { it.phase == Trajectory.Phase.CANOPY && it.secondsFromExit >= 0 }
                ?.let { mark(Offset(x(it.distanceM), y(it.heightM)), CanopyColor, ringColor) }
            val last = main.last()
            mark(Offset(x(last.distanceM), y(last.heightM)), Color(0xFF34C759), ringColor)
        }

        // Interactive cursor: nearest plotted point snaps toward the tap x
        cursorX?.let { cx ->
            if (main.size >= 2) {
                // Converts the cursor pixel back to a distance, clamped to the plot so a tap in a
                // margin selects an end. With the numbers above, cx 198 gives 400 m.
                val want = minX + ((cx - left) / w).coerceIn(0f, 1f) * (maxX - minX)
                // Matches on distance alone, and the first of any equally close points wins.
                val p = main.minByOrNull { kotlin.math.abs(it.distanceM - want) } ?: return@let
                val px = x(p.distanceM); val py = y(p.heightM)
                drawLine(cursorTextColor.copy(alpha = 0.5f), Offset(px, top), Offset(px, top + h), strokeWidth = 1.5f)
                drawCircle(phaseColor(p.phase), radius = 5.dp.toPx(), center = Offset(px, py))
                // Non-negative times get an explicit "+" while negatives keep their own sign. For
                // example, 12.6 shows as "+13 s" and -3.4 as "-3 s".
                val caption = "${Units.altitudeFromMeters(p.heightM, units)} · ${Units.distance(p.distanceM, units)} · " +
                    "${if (p.secondsFromExit >= 0) "+" else ""}${p.secondsFromExit.roundToInt()} s"
                val res = measurer.measure(caption, cursorStyle)
                // The extra 8 dp leaves room for the background padding, so the bubble stays
                // inside the plot.
                val tx = (px - res.size.width / 2f).coerceIn(left, left + w - res.size.width - 8.dp.toPx())
                // The background is drawn before the text so the caption stays readable over the
                // curves.
                drawRoundRect(ringColor.copy(alpha = 0.92f), Offset(tx - 4.dp.toPx(), top),
                    Size(res.size.width + 8.dp.toPx(), res.size.height + 4.dp.toPx()), CornerRadius(6.dp.toPx(), 6.dp.toPx()))
                drawText(res, topLeft = Offset(tx, top + 2.dp.toPx()))
            }
        }
    }
}

/** Path-only sparkline with a single baseline. */
@Composable
fun SideThumb(
    points: List<Trajectory.SidePoint>,
    modifier: Modifier = Modifier,
) {
    val axisLine = MaterialTheme.colorScheme.outlineVariant
    Canvas(modifier = modifier) {
        // Fewer than two points draws nothing. This check also keeps maxOf from throwing on an
        // empty list.
        if (points.size < 2) return@Canvas
        // The 1 m floors keep both ranges non-zero, so the mapping never divides by zero.
        val maxX = maxOf(1.0, points.maxOf { it.distanceM })
        val minX = minOf(0.0, points.minOf { it.distanceM })
        val maxY = maxOf(1.0, points.maxOf { it.heightM })
        val pad = 4.dp.toPx()
        val w = size.width - pad * 2; val h = size.height - pad * 2
        fun x(d: Double) = pad + ((d - minX) / (maxX - minX) * w).toFloat()
        fun y(hM: Double) = pad + (h - (hM / maxY * h)).toFloat()
        drawLine(axisLine, Offset(pad, pad + h), Offset(pad + w, pad + h), strokeWidth = 1.dp.toPx())
        polyline(points, { x(it.distanceM) }, { y(it.heightM) }, { phaseColor(it.phase) }, 2.dp.toPx())
    }
}

/** Top-down mini track view (no labels). */
@Composable
fun TopThumb(points: List<Trajectory.TopPoint>, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        if (points.size < 2) return@Canvas
        val e0 = points.minOf { it.eastM }; val e1 = points.maxOf { it.eastM }
        val n0 = points.minOf { it.northM }; val n1 = points.maxOf { it.northM }
        // One uniform scale taken from the larger extent keeps the track's aspect ratio. The 1 m
        // floor covers a track that never moves. For example, an east spread of 300 m on a 200 px
        // square with 6 px padding gives (200 - 12) / 300 ≈ 0.627 px per metre.
        val span = maxOf(1.0, maxOf(e1 - e0, n1 - n0))
        val pad = 6.dp.toPx()
        val scale = (minOf(size.width, size.height) - pad * 2) / span
        // Centres the scaled extent. With the numbers above and a 100 m north spread, ox = (200 -
        // 188) / 2 = 6 and oy = (200 - 62.7) / 2 ≈ 68.7.
        val ox = (size.width - (e1 - e0) * scale) / 2.0
        val oy = (size.height - (n1 - n0) * scale) / 2.0
        fun px(e: Double) = (ox + (e - e0) * scale).toFloat()
        // Northing is measured down from n1 so that north points up on screen.
        fun py(n: Double) = (oy + (n1 - n) * scale).toFloat()
        polyline(points, { px(it.eastM) }, { py(it.northM) }, { phaseColor(it.phase) }, 2.dp.toPx())
        val s = points.first()
        // The first point gets the freefall-coloured start dot and the last point gets the green
        // end dot.
        drawCircle(FreefallColor, 3.dp.toPx(), Offset(px(s.eastM), py(s.northM)))
        val e = points.last()
        drawCircle(Color(0xFF34C759), 3.dp.toPx(), Offset(px(e.eastM), py(e.northM)))
    }
}

/** Stroke a sequence of points as consecutive same-colour polylines. */
private fun <T> DrawScope.polyline(
    points: List<T>,
    fx: (T) -> Float,
    fy: (T) -> Float,
    color: (T) -> Color,
    width: Float,
) {
    // Each segment takes the colour of its end point, so the first point's colour never shows.
    // Consecutive same-colour segments share one Path, so joins within a run are rounded.
    if (points.size < 2) return
    var i = 0
    while (i < points.lastIndex) {
        val c = color(points[i + 1])
        val path = Path()
        path.moveTo(fx(points[i]), fy(points[i]))
        var j = i + 1
        // The loop always accepts j = i + 1, because that point set c. So j ends at least two past
        // i and the outer loop always advances.
        while (j <= points.lastIndex && color(points[j]) == c) {
            path.lineTo(fx(points[j]), fy(points[j]))
            j++
        }
        drawPath(path, c, style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round))
        // The next run starts at this run's last point so adjacent runs share a vertex and leave
        // no gap. For colours A, B, B, C the first path covers points 0..2 in B and the second
        // covers 2..3 in C.
        i = j - 1
    }
}

/**
 * The surface-coloured ring is drawn first and is 1.5 dp wider than the dot, so it shows as a
 * border separating the dot from the track.
 */
private fun DrawScope.mark(at: Offset, color: Color, ring: Color) {
    // Ring + coloured dot.
    drawCircle(color = ring, radius = 6.dp.toPx(), center = at)
    drawCircle(color = color, radius = 4.5.dp.toPx(), center = at)
}
