/*
 * Draws route analysis as Compose charts: an elevation profile colored by slope that can be
 * scrubbed, a small sparkline, a stacked breakdown bar and a grade histogram. The profile reads
 * point arrays from RouteAnalysis (distance, time, elevation, grade) and holds no cursor state of
 * its own. It maps touches to a point index, reports it through onCursor, and redraws from the
 * cursor it is given back. The bar and histogram take Bucket lists and size each class by its
 * share of the summed meters.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.plan.Bucket
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.WayTags
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Elevation profile (Canvas) colored by the slope of each segment, with
 *  scrubbing that reports the point under the finger via [onCursor]. X axis is
 *  either cumulative distance or cumulative time. */
@Composable
fun GradeProfileChart(
    analysis: RouteAnalysis,
    cursor: Int?,
    onCursor: (Int?) -> Unit,
    units: UnitPrefs,
    modifier: Modifier = Modifier,
    byTime: Boolean = false,
    height: Dp = 170.dp
) {
    val n = analysis.track.n
    // A line needs at least two points, so shorter tracks or tracks without elevation get a text
    // placeholder instead of a canvas.
    if (n < 2 || !analysis.hasElevation) {
        Text("No elevation data for this route yet.", modifier = modifier.padding(8.dp),
            style = MaterialTheme.typography.bodyMedium)
        return
    }
    // The chosen series must not decrease, because both the binary search in idxAtX and the
    // single-pass column sweep below rely on that order.
    val x = if (byTime) analysis.time else analysis.track.dist
    val minE = analysis.stats.minEle ?: 0.0
    val maxE = analysis.stats.maxEle ?: 1.0
    // Padding is 8% of the range below the minimum and 8% above the maximum. The 40 m floor keeps
    // nearly flat routes from looking steep: with min 100 and max 120 the range becomes 40, so
    // yMin is 96.8 and yMax is 143.2.
    val rawRange = (maxE - minE).coerceAtLeast(40.0)
    val yMin = minE - rawRange * 0.08
    val yMax = yMin + rawRange * 1.16
    // Falls back to 1.0 when the last x is zero, so the pixel mappings below never divide by zero.
    val xRange = (x.last().takeIf { it > 0 } ?: 1.0)

    val textMeasurer = rememberTextMeasurer()
    val axisColor = MaterialTheme.colorScheme.onSurfaceVariant
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val profileBg = MaterialTheme.colorScheme.onSurface
    val accent = MaterialTheme.colorScheme.tertiary
    val anchorColor = MaterialTheme.colorScheme.primary
    val axisStyle = TextStyle(color = axisColor, fontSize = 10.sp)

    // One color per steepness class.
    val gradeStyles = remember(analysis) {
        // The list order must match the indices returned by WayTags.steepnessClass, because colors
        // are looked up by that index.
        WayTags.STEEPNESS.map { PlanFormat.color(it.color) }
    }

    // Clamps to the plot, so a drag past either edge lands on the first or last x. With padL 46,
    // plotW 254 and px 173, f is 0.5 and the result is xRange / 2.
    fun xOf(px: Float, padL: Float, plotW: Float): Double {
        val f = ((px - padL) / plotW).coerceIn(0f, 1f)
        return f * xRange
    }
    // First index whose x is at least xv (binary search over monotonic x).
    fun idxAtX(xv: Double): Int {
        // This is a lower-bound search: for x = [0, 10, 20] and xv = 15 it returns 2. A value past
        // the end yields n - 1, so the result is always a valid index.
        var lo = 0; var hi = n - 1
        while (lo < hi) { val mid = (lo + hi) / 2; if (x[mid] < xv) lo = mid + 1 else hi = mid }
        return lo
    }

    Column(modifier = modifier) {
        // Readout for the scrubbed point.
        val shown = cursor?.coerceIn(0, n - 1)
        Text(
            text = if (shown == null) "Drag along the profile to explore"
            else listOfNotNull(
                Units.distance(analysis.track.dist[shown], units),
                Units.altitudeFromMeters(analysis.ele[shown], units),
                analysis.gradePct.getOrNull(min(shown, analysis.gradePct.size - 1))?.let { PlanFormat.signedGrade(it) },
                PlanFormat.duration(analysis.time[shown])
            ).joinToString(" · "),
            color = if (shown == null) axisColor else accent,
            fontWeight = if (shown == null) FontWeight.Normal else FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge
        )
        Spacer(Modifier.height(4.dp))

        Canvas(
            Modifier
                .fillMaxWidth()
                .height(height)
                .semantics {
                    contentDescription = "Elevation profile, ${Units.altitudeFromMeters(minE, units)} to " +
                        Units.altitudeFromMeters(maxE, units)
                }
                // Tap also jumps the cursor.
                .pointerInput(analysis, byTime, gradeProfileTapHandler(onCursor, xRange, n, x))
                .pointerInput(analysis, byTime) {
                    detectDragGestures(
                        onDragStart = { off ->
                            val padL = 46.dp.toPx(); val plotW = size.width - padL
                            onCursor(idxAtX(xOf(off.x, padL, plotW)))
                        },
                        onDrag = { change, _ ->
                            change.consume()
                            val padL = 46.dp.toPx(); val plotW = size.width - padL
                            onCursor(idxAtX(xOf(change.position.x, padL, plotW)))
                        }
                    )
                }
        ) {
            val padL = 46.dp.toPx()
            val padB = 16.dp.toPx()
            // The bottom 16 dp holds the x labels, and the left 46 dp holds the elevation labels.
            val plotH = size.height - padB
            val plotW = size.width - padL
            fun toX(v: Double) = padL + (v / xRange * plotW).toFloat()
            // Maps yMin to the plot bottom (plotH) and yMax to the top (0).
            fun toY(e: Double) = (plotH - ((e - yMin) / (yMax - yMin) * plotH)).toFloat()

            // Y grid + labels.
            for (i in 0..3) {
                // Four lines at yMin, one third, two thirds and yMax.
                val ev = yMin + (yMax - yMin) * i / 3.0
                val y = toY(ev)
                drawLine(gridColor, Offset(padL, y), Offset(size.width, y), strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
                val txt = textMeasurer.measure(Units.altitudeFromMeters(ev, units), axisStyle)
                // Keeps each label fully inside the plot height, including those on the top and
                // bottom lines.
                drawText(txt, topLeft = Offset(0f, (y - txt.size.height / 2f).coerceIn(0f, plotH - txt.size.height)))
            }
            // X labels: start, mid, end.
            listOf(0.0, xRange / 2, xRange).forEachIndexed { i, xv ->
                val label = if (byTime) PlanFormat.duration(xv) else Units.distance(xv, units)
                val txt = textMeasurer.measure(label, axisStyle)
                // The start label is left-aligned at the plot edge, the end label is right-aligned
                // to the canvas edge, and the middle label is centered on its x.
                val px = when (i) { 0 -> padL; 2 -> size.width - txt.size.width; else -> toX(xv) - txt.size.width / 2f }
                drawText(txt, topLeft = Offset(px, plotH + 2.dp.toPx()))
            }

            // Profile polyline with color per segment by slope. We sample one
            // vertical line per pixel: draw the slope color over that column,
            // then a line through the max elevation of each column.
            val cols = plotW.toInt().coerceAtLeast(1)
            // j carries over between columns, so all points are visited once in total instead of
            // once per column.
            var j = 0
            val fill = Path()
            for (c in 0 until cols) {
                val xv1 = (c + 1) / cols.toDouble() * xRange
                // This sentinel is always replaced, either by a point in the column or by the
                // interpolation below.
                var e = -Double.MAX_VALUE
                var g = 0.0
                val j0 = j
                while (j < n && x[j] <= xv1) {
                    e = max(e, analysis.ele[j])
                    // keep the dominant (steepest) gradient in this pixel column
                    if (j < analysis.gradePct.size && abs(analysis.gradePct[j]) > abs(g)) g = analysis.gradePct[j]
                    j++
                }
                // Columns with no points occur when pixels outnumber points. k1 is clamped to at
                // least 1 so that k0 stays valid. With x[k0] = 100, x[k1] = 200 and a column
                // center at 150, t is 0.5. Past the last point, t clamps to 1.
                if (j == j0) { // empty pixel column -> linear interp
                    val k1 = j.coerceIn(1, n - 1); val k0 = k1 - 1
                    val span = x[k1] - x[k0]
                    val t = if (span > 0) (((c + 0.5) / cols * xRange - x[k0]) / span).coerceIn(0.0, 1.0) else 1.0
                    e = analysis.ele[k0] + (analysis.ele[k1] - analysis.ele[k0]) * t
                    g = analysis.gradePct[min(k0, analysis.gradePct.size - 1)]
                }
                val px = padL + c
                val color = gradeStyles[WayTags.steepnessClass(g)].copy(alpha = 0.75f)
                // Each column is a vertical bar from the elevation down to the baseline, so the
                // columns together form a filled area shaded by slope.
                drawLine(color, Offset(px + 0.5f, toY(e)), Offset(px + 0.5f, plotH), strokeWidth = 1.2f)
                // The path collects the top edge of the columns and is stroked after the loop, so
                // the outline sits over the colored fill.
                if (c == 0) fill.moveTo(px + 0.5f, toY(e)) else fill.lineTo(px + 0.5f, toY(e))
            }
            drawPath(fill, color = profileBg,
                style = Stroke(width = 2.2f, cap = StrokeCap.Round))

            // Stage anchors as vertical markers.
            val anchors = analysis.track.anchorAt
            // Anchor indices are clamped before indexing x. A single anchor gets the label "S"
            // because the when branch for 0 is checked first.
            anchors.forEachIndexed { si, idx ->
                val ax = toX(x[idx.coerceIn(0, n - 1)])
                drawLine(anchorColor.copy(alpha = 0.6f), Offset(ax, 0f), Offset(ax, plotH), strokeWidth = 1.5f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
                val lbl = when (si) { 0 -> "S"; anchors.lastIndex -> "F"; else -> "$si" }
                val txt = textMeasurer.measure(lbl, TextStyle(color = anchorColor, fontSize = 10.sp, fontWeight = FontWeight.Bold))
                // Keeps anchor labels from spilling into the left label gutter or past the right
                // edge.
                drawText(txt, topLeft = Offset((ax - txt.size.width / 2f).coerceIn(padL, size.width - txt.size.width), 0f))
            }

            // Cursor.
            if (shown != null) {
                val cx = toX(x[shown])
                val cy = toY(analysis.ele[shown])
                drawLine(accent, Offset(cx, 0f), Offset(cx, plotH), strokeWidth = 2f)
                // The white circle is 2 px wider than the accent dot, giving the dot a visible
                // ring over the colored profile.
                drawCircle(Color.White, radius = 7f, center = Offset(cx, cy))
                drawCircle(accent, radius = 5f, center = Offset(cx, cy))
            }
        }
    }
}

/** Coarse non-interactive elevation sparkline for stage cards. */
@Composable
fun MiniProfile(analysis: RouteAnalysis, modifier: Modifier = Modifier) {
    // Draws nothing at all, not even a placeholder, when there is no usable profile.
    if (!analysis.hasElevation || analysis.track.n < 2) return
    val c = MaterialTheme.colorScheme.primary
    Canvas(modifier.fillMaxWidth().height(36.dp)) {
        val n = analysis.track.n
        val total = analysis.track.length.takeIf { it > 0 } ?: 1.0
        val minE = analysis.stats.minEle ?: 0.0
        val maxE = analysis.stats.maxEle ?: 1.0
        // The 30 m floor flattens small wiggles, and the 0.9 factor below leaves the top tenth
        // empty.
        val range = (maxE - minE).coerceAtLeast(30.0)
        // Skips points to get about one per pixel: 1000 points on a 300 px canvas give a step of
        // 3.
        val step = max(1, n / size.width.toInt().coerceAtLeast(1))
        val fill = Path()
        fill.moveTo(0f, size.height)
        var i = 0
        while (i < n) {
            val x = (size.width * (analysis.track.dist[i] / total)).toFloat()
            val y = (size.height - ((analysis.ele[i] - minE) / range * size.height * 0.9)).toFloat()
            fill.lineTo(x, y); i += step
        }
        // Stepping can skip the last index, so the final elevation is added explicitly at the
        // right edge.
        fill.lineTo(size.width, (size.height - ((analysis.ele[n - 1] - minE) / range * size.height * 0.9)).toFloat())
        // Together with the start at the bottom-left, this closes the shape along the baseline for
        // the fill.
        fill.lineTo(size.width, size.height); fill.close()
        drawPath(fill, color = c.copy(alpha = 0.35f))
    }
}

/** Horizontal stacked bar of a waytype/grade breakdown with a legend. */
@Composable
fun BreakdownBar(buckets: List<Bucket>, units: UnitPrefs, modifier: Modifier = Modifier) {
    val total = buckets.sumOf { it.meters }
    // Written as !(total > 0) so that a NaN total is rejected as well as zero.
    if (!(total > 0)) return
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(7.dp))) {
            buckets.forEach { b ->
                Box(Modifier.weight((b.meters / total).toFloat().coerceAtLeast(0.002f))
                    .height(14.dp).background(PlanFormat.color(b.cls.color)))
            }
        }
        // The legend is sorted largest first, while the bar keeps the input order.
        buckets.sortedByDescending { it.meters }.forEach { b ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(PlanFormat.color(b.cls.color)))
                Spacer(Modifier.width(8.dp))
                Text(b.cls.label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Text(Units.distance(b.meters, units), fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium)
                Text("  %.0f %%".format(b.meters / total * 100),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Grade-class histogram: one bar per slope class, sized by its share of the
 *  route length, with percent labels. */
@Composable
fun GradeHistogram(buckets: List<Bucket>, units: UnitPrefs, modifier: Modifier = Modifier) {
    // If keys repeat, associateBy keeps only the last bucket per key, but total below still sums
    // all of them.
    val byKey = buckets.associateBy { it.cls.key }
    val total = buckets.sumOf { it.meters }
    if (!(total > 0)) return
    // The largest class share sets the full 86 dp bar height. With a top share of 0.4, a class at
    // 0.2 gets 43 dp. The 0.01 floor avoids dividing by a near-zero share.
    val maxShare = WayTags.GRADES.maxOf { (byKey[it.key]?.meters ?: 0.0) / total }.coerceAtLeast(0.01)
    Column(modifier) {
        Row(Modifier.fillMaxWidth().height(110.dp), verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            WayTags.GRADES.forEach { tc ->
                val m = byKey[tc.key]?.meters ?: 0.0
                val frac = m / total
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // Percent labels are shown only for shares above 0.5%.
                    if (frac > 0.005) {
                        Text("%.0f".format(100.0 * frac), style = MaterialTheme.typography.labelSmall)
                    }
                    Box(Modifier.fillMaxWidth()
                        .height((86.0 * frac / maxShare).dp.coerceAtLeast(2.dp))
                        .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                        .background(PlanFormat.color(tc.color)))
                }
            }
        }
        Row(Modifier.fillMaxWidth()) {
            Text("Steep down", Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
            Text("Flat", style = MaterialTheme.typography.labelSmall)
            Text("Steep up", Modifier.weight(1f), textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(6.dp))
        // Classes are grouped by key prefix. "flat" matches neither prefix and is read separately,
        // and any other key is left out of all three totals.
        val up = buckets.filter { it.cls.key.startsWith("u") }.sumOf { it.meters }
        val down = buckets.filter { it.cls.key.startsWith("d") }.sumOf { it.meters }
        val flat = byKey["flat"]?.meters ?: 0.0
        Text("Uphill ${Units.distance(up, units)} · flat ${Units.distance(flat, units)} · " +
                "downhill ${Units.distance(down, units)} (% of length per class)",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
