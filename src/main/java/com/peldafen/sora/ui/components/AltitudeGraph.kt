package com.peldafen.sora.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Height above ground over time for a recorded jump: [points] are (time ms, AGL m) in time
 * order, and [breakTimesMillis] mark phase changes (exit, deployment, landing) as thin
 * vertical lines. The ground is the bottom edge; fewer than two points draw nothing.
 */
@Composable
fun AltitudeGraph(
    points: List<Pair<Long, Double>>,
    breakTimesMillis: List<Long> = emptyList(),
    modifier: Modifier = Modifier,
    height: Dp = 160.dp,
) {
    val line = MaterialTheme.colorScheme.primary
    val marks = MaterialTheme.colorScheme.outline
    Canvas(
        modifier.fillMaxWidth().height(height).semantics { contentDescription = "Altitude over time" },
    ) {
        if (points.size < 2) return@Canvas
        val t0 = points.first().first
        // A flat or zero-length track still gets a non-zero span so nothing divides by zero.
        val span = (points.last().first - t0).coerceAtLeast(1L).toFloat()
        val top = points.maxOf { it.second }.coerceAtLeast(1.0).toFloat()
        fun x(t: Long) = (t - t0) / span * size.width
        fun y(agl: Double) = size.height - (agl.toFloat().coerceAtLeast(0f) / top) * size.height

        breakTimesMillis.forEach { t ->
            val bx = x(t)
            drawLine(marks, Offset(bx, 0f), Offset(bx, size.height), strokeWidth = 1.dp.toPx())
        }
        val path = Path()
        points.forEachIndexed { i, (t, agl) ->
            if (i == 0) path.moveTo(x(t), y(agl)) else path.lineTo(x(t), y(agl))
        }
        drawPath(path, line, style = Stroke(width = 2.dp.toPx()))
    }
}
