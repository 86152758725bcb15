package com.peldafen.sora.ui.log

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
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

import com.peldafen.sora.core.calc.JumpCompare

/**
 * Multi-series line chart drawn on a single Canvas: Y axis starts at zero by default,
 * the X extent is the union of each series' X range, and a tap/drag moves a cursor
 * that shows each series' value at that X. Series with fewer than two points or
 * mismatched X/Y sizes are skipped; nothing is drawn if none remain.
 * Accessibility: [description] becomes the Canvas's `contentDescription`.
 */
@Composable
fun MultiLineChart(
    lines: List<ChartLine>,
    yLabel: (Double) -> String,
    xLabel: (Double) -> String,
    description: String,
    modifier: Modifier = Modifier,
    height: Dp = 200.dp,
    yFromZero: Boolean = true,
) {
    val measurer = rememberTextMeasurer()
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val bubbleColor = MaterialTheme.colorScheme.surface
    val cursorColor = MaterialTheme.colorScheme.onSurface
    // Cursor position in pixels; converted to an X value inside the Canvas
    // where the plot geometry (padding, plot width) is known. Keyed on the input so a
    // change of lines resets the cursor rather than leaving it parked at a stale X.
    val cursorPx = remember(lines) { mutableStateOf<Float?>(null) }
    val usable = lines.filter { it.xs.size >= 2 && it.xs.size == it.ys.size }
    if (usable.isEmpty()) return
    // Y axis: [0 or data minimum, maximum * 1.05]. By default charts start at zero;
    // `yFromZero = false` starts the axis at the data minimum instead.
    val xMin = usable.minOf { it.xs.first() }
    // Widening a zero-width range keeps mapX from dividing by zero when every series starts and
    // ends at the same X. For example, all xs at 3.0 gives an axis of 3.0 to 4.0.
    val xMax = maxOf(xMin + 1.0, usable.maxOf { it.xs.last() })
    val dataMax = usable.maxOf { it.ys.max() }
    // A zero or negative maximum falls back to 1.0 so the Y range never collapses. Otherwise the
    // top 5% is headroom above the highest value.
    val yMax = if (dataMax <= 0.0) 1.0 else dataMax * 1.05
    val yMin = if (yFromZero) 0.0 else usable.minOf { it.ys.min() }
    val fullWidth = modifier
        .fillMaxWidth()
        .height(height)
        .semantics { contentDescription = description }
        .pointerInput(lines) {
            // Drag and tap only record the pointer's X pixel; the vertical position is ignored.
            detectDragGestures(onDrag = { change, _ -> cursorPx.value = change.position.x })
        }
        .pointerInput(lines) {
            detectTapGestures(onTap = { offset -> cursorPx.value = offset.x })
        }
    Canvas(fullWidth) {
        val padL = 48.dp.toPx()
        val padB = 20.dp.toPx()
        val padT = 6.dp.toPx()
        val padR = 8.dp.toPx()
        val plotW = size.width - padL - padR
        val plotH = size.height - padT - padB
        val textStyle = TextStyle(color = labelColor, fontSize = 10.sp)
        // Horizontal grid lines with Y-axis labels at 5 evenly-spaced positions.
        repeat(5) { i ->
            val yValue = yMin + (yMax / 1.05 - yMin) * i / 4
            val y = mapY(padT, plotH, yMin, yMax, yValue)
            drawLine(
                gridColor,
                Offset(padL, y),
                Offset(padL + plotW, y),
                strokeWidth = 1f
            )
            val label = measurer.measure(yLabel(yValue), textStyle)
            drawText(
                label,
                topLeft = Offset(padL - label.size.width - 4.dp.toPx(), y - label.size.height / 2f)
            )
        }
        // X-axis labels at 5 positions (start, ¼, ½, ¾, end).
        repeat(5) { i ->
            val xValue = xMin + (xMax - xMin) * i / 4
            val label = measurer.measure(xLabel(xValue), textStyle)
            val x = (mapX(padL, xMin, xMax, plotW, xValue) - label.size.width / 2f)
                .coerceIn(padL, padL + plotW - label.size.width)
            drawText(label, topLeft = Offset(x, padT + plotH + 3.dp.toPx()))
        }
        // Each series as a polyline, down-sampled to roughly 600 points; the last
        // point is always added so the line reaches the end of the series.
        usable.forEach { series ->
            val stride = maxOf(1, series.xs.size / 600)
            val path = Path().apply {
                moveTo(
                    mapX(padL, xMin, xMax, plotW, series.xs[0]),
                    mapY(padT, plotH, yMin, yMax, series.ys[0])
                )
                series.xs.indices.forEach { i ->
                    if (i % stride != 0) return@forEach
                    lineTo(
                        mapX(padL, xMin, xMax, plotW, series.xs[i]),
                        mapY(padT, plotH, yMin, yMax, series.ys[i])
                    )
                }
                // This closing segment is needed because the stride can skip the final index. When
                // it doesn't, the point is simply repeated.
                lineTo(
                    mapX(padL, xMin, xMax, plotW, series.xs.last()),
                    mapY(padT, plotH, yMin, yMax, series.ys.last())
                )
            }
            drawPath(
                path,
                series.color,
                style = Stroke(
                    width = 2.5.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }
        // Cursor: a thin vertical line plus a readout bubble with each series' value.
        // Pinned to the data range so an edge/out-of-plot touch snaps rather than going blank.
        val cursorGlobalX = cursorPx.value
        if (cursorGlobalX != null) {
            // The pixel position is turned into a fraction of the plot width and clamped before
            // scaling. For example, with plotW 300 a touch at padL + 150 gives the midpoint of the
            // X range.
            val xValue = (xMin + ((cursorGlobalX - padL) / plotW).coerceIn(0f, 1f) * (xMax - xMin))
            val cx = mapX(padL, xMin, xMax, plotW, xValue)
            drawLine(
                cursorColor.copy(alpha = 0.5f),
                Offset(cx, padT),
                Offset(cx, padT + plotH),
                strokeWidth = 1.5f
            )
            // Series for which valueAt returns null are dropped, so they get neither a dot nor a
            // bubble row.
            val readouts = usable.mapNotNull { series ->
                JumpCompare.valueAt(series.xs, series.ys, xValue)?.let { y -> series to y }
            }
            readouts.forEach { (series, y) ->
                drawCircle(series.color, radius = 4.dp.toPx(), center = Offset(cx, mapY(padT, plotH, yMin, yMax, y)))
            }
            val header = measurer.measure(
                xLabel(xValue),
                TextStyle(color = cursorColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            )
            val rows = readouts.map { (series, y) ->
                measurer.measure("${series.label}: ${yLabel(y)}", TextStyle(color = series.color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold))
            }
            // This local `lines` shadows the parameter: from here on it holds the measured text
            // layouts, header first.
            val lines = listOf(header) + rows
            val bubbleW = lines.maxOf { it.size.width } + 12.dp.toPx()
            val bubbleH = lines.sumOf { it.size.height } + 8.dp.toPx()
            // Keep the bubble on whichever side of the cursor fits the plot area.
            val bubbleX =
                if (cx + 8.dp.toPx() + bubbleW < padL + plotW) cx + 8.dp.toPx() else cx - 8.dp.toPx() - bubbleW
            // If the bubble fits on neither side, it is pushed right until it starts at the plot's
            // left edge.
            val bx = maxOf(padL, bubbleX)
            // The bubble is always anchored at the top of the plot, with its height capped to the
            // plot height.
            drawRoundRect(bubbleColor.copy(alpha = 0.92f), topLeft = Offset(bx, padT), size = Size(bubbleW, bubbleH.coerceAtMost(plotH)), cornerRadius = CornerRadius(8.dp.toPx()))
            var ty = padT + 4.dp.toPx()
            lines.forEach { line ->
                drawText(line, topLeft = Offset(bx + 6.dp.toPx(), ty))
                ty += line.size.height
            }
        }
    }
}

/**
 * This is a linear map of [xMin, xMax] onto [padL, padL + plotW]. Callers must ensure xMax > xMin.
 */
private fun mapX(padL: Float, xMin: Double, xMax: Double, plotW: Float, x: Double): Float =
    padL + ((x - xMin) / (xMax - xMin) * plotW).toFloat()

/**
 * Canvas Y grows downward, so the value is flipped: yMin lands at padT + plotH and yMax at padT.
 */
private fun mapY(padT: Float, plotH: Float, yMin: Double, yMax: Double, y: Double): Float =
    padT + (plotH - ((y - yMin) / (yMax - yMin) * plotH)).toFloat()
