/*
 * Draws a filled line chart of x-sorted profile points on a Compose canvas, with the maximum y
 * label above it, the minimum y label and the last x label below, and lets a tap or drag pick a
 * point. The composable derives the x and y ranges on each recomposition and passes them to
 * pointOffset for drawing and to indexAt for hit-testing, so both use the same x mapping. The
 * selected index is not kept here: onCursor reports it, and the caller passes it back as cursor,
 * which drives the readout text and the cursor line.
 */
package com.peldafen.sora.ui.places

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.peldafen.sora.core.places.ProfilePoint

/**
 * Reusable profile chart (elevation/speed vs distance). A tap or drag moves a
 * scrubbing cursor along the x-axis and reports the nearest point index back
 * to the caller.
 *
 * [yLabel] formats y values for the min/max labels and the cursor readout;
 * [xLabel] formats x values; [description] is the accessibility summary.
 */
@Composable
fun ProfileChart(
    points: List<ProfilePoint>,
    cursor: Int?,
    onCursor: (Int?) -> Unit,
    yLabel: (Double) -> String,
    xLabel: (Double) -> String,
    description: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    // With fewer than two points nothing is drawn, not even the labels; this also guarantees that
    // first(), last(), minOf and maxOf below have data.
    if (points.size < 2) return

    val minY = points.minOf { it.y }
    val maxY = points.maxOf { it.y }
    // A flat series gets a range of 1.0 instead of zero, so pointOffset never divides by zero; for
    // example, if every y is 120, every point maps to (120-120)/1 = 0 and sits on the lowest
    // plotted line.
    val yRange = (maxY - minY).takeIf { it > 1e-6 } ?: 1.0
    // Taking the x extremes from the ends of the list assumes the points are sorted by x, which
    // the binary search in indexAt also relies on.
    val minX = points.first().x
    val maxX = points.last().x
    val xRange = (maxX - minX).takeIf { it > 1e-6 } ?: 1.0

    val grid = MaterialTheme.colorScheme.outlineVariant
    val accent = MaterialTheme.colorScheme.tertiary

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Max label, plus the values at the scrubbing cursor when one is set.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "${yLabel(maxY)} max",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
            )
            // getOrNull drops an index that is out of range, for example one left over after the
            // list got shorter, so no readout is shown.
            val hovered = cursor?.let { points.getOrNull(it) }
            if (hovered != null) {
                Text(
                    text = "${xLabel(hovered.x)} · ${yLabel(hovered.y)}",
                    style = MaterialTheme.typography.labelMedium,
                    color = accent,
                )
            }
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .semantics { contentDescription = description }
                .pointerInput(points) {
                    detectTapGestures { offset ->
                        onCursor(indexAt(minX, xRange, points, offset.x, size.width.toFloat()))
                    }
                }
                .pointerInput(points) {
                    // The drag start and every move report an index, but no end handler clears it,
                    // so the cursor stays where the drag stopped.
                    detectDragGestures(
                        onDragStart = { offset ->
                            onCursor(indexAt(minX, xRange, points, offset.x, size.width.toFloat()))
                        },
                        onDrag = { change, _ ->
                            onCursor(indexAt(minX, xRange, points, change.position.x, size.width.toFloat()))
                        },
                    )
                },
        ) {
            val w = size.width
            val h = size.height

            // Dashed gridlines.
            for (i in 0..3) {
                // i runs over 0..3, giving four lines at 0, h/3, 2h/3 and h, so the top and bottom
                // edges are included.
                val y = h * i / 3f
                drawLine(
                    color = grid,
                    start = Offset(0f, y),
                    end = Offset(w, y),
                    strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
                )
            }

            // Thins the path when there are more points than pixel columns; for example, 1000
            // points on a 300 px canvas gives 1000/300 = 3, about 334 vertices, while fewer points
            // than pixels gives step 1.
            val step = maxOf(1, points.size / w.toInt().coerceAtLeast(1))
            val linePath = Path()
            val fillPath = Path()
            var first = true
            for (i in points.indices step step) {
                val offset = pointOffset(minX, xRange, w, h, minY, yRange, points[i])
                if (first) {
                    linePath.moveTo(offset.x, offset.y)
                    fillPath.moveTo(offset.x, h) // start at baseline
                    fillPath.lineTo(offset.x, offset.y)
                    first = false
                } else {
                    linePath.lineTo(offset.x, offset.y)
                    fillPath.lineTo(offset.x, offset.y)
                }
            }
            // The stepped loop can skip the final point, so it is appended here; if it was already
            // visited, this adds a zero-length segment.
            val last = pointOffset(minX, xRange, w, h, minY, yRange, points.last())
            linePath.lineTo(last.x, last.y)
            fillPath.lineTo(last.x, last.y)
            // The fill outline runs up from the baseline at the first x, along the curve, down at
            // the last x, and closes back to the start.
            fillPath.lineTo(last.x, h) // close down to baseline
            fillPath.close()

            // The translucent fill is drawn before the stroke so the line stays on top.
            drawPath(path = fillPath, color = color.copy(alpha = 0.18f))
            drawPath(path = linePath, color = color, style = Stroke(width = 3.5f, cap = StrokeCap.Round))

            // Scrubbing cursor: vertical line + dot at the hovered point.
            if (cursor != null) {
                val hovered = points.getOrNull(cursor)
                if (hovered != null) {
                    val o = pointOffset(minX, xRange, w, h, minY, yRange, hovered)
                    drawLine(color = accent, start = Offset(o.x, 0f), end = Offset(o.x, h), strokeWidth = 2f)
                    drawCircle(color = accent, radius = 7f, center = o)
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "${yLabel(minY)} min",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = xLabel(maxX),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Nearest point index by x for a horizontal coordinate in the canvas. */
private fun indexAt(minX: Double, xRange: Double, points: List<ProfilePoint>, x: Float, width: Float): Int {
    // Clamping maps touches past either edge to the first or last x; for example, x = 150 on a
    // width of 300 with minX = 0 and xRange = 10 gives a target of 5.0.
    val target = minX + (x / width).coerceIn(0f, 1f) * xRange
    // Points are x-sorted; binary search the first index whose x >= target.
    var lo = 0
    var hi = points.lastIndex
    while (lo < hi) {
        val mid = (lo + hi) / 2
        // The loop ends with lo at the first index whose x is at least the target, or at lastIndex
        // if none is. When two neighbours are equally near, lo is kept, so points at x 4 and 6
        // with a target of 5 select the one at 6.
        if (points[mid].x < target) lo = mid + 1 else hi = mid
    }
    // Choose the nearer of lo-1 / lo.
    return if (lo > 0 && (target - points[lo - 1].x) < (points[lo].x - target)) lo - 1 else lo
}

private fun pointOffset(
    minX: Double, xRange: Double, w: Float, h: Float,
    minY: Double, yRange: Double, p: ProfilePoint,
): Offset {
    // x is linear, so minX maps to 0 and maxX maps to w.
    val x = ((p.x - minX) / xRange * w).toFloat()
    // y is flipped and scaled into 92% of the height with a 4% margin at each end; with h = 100,
    // minY lands at 100 - 0 - 4 = 96 and maxY at 100 - 92 - 4 = 4.
    val y = (h - ((p.y - minY) / yRange * h * 0.92) - h * 0.04).toFloat()
    return Offset(x, y)
}
