/*
 * Draws three Canvas instruments: a compass card that turns with the heading, a linear offset
 * ruler, and a two-axis tilt bubble. The dial rotates its whole card by the negative heading
 * inside one withTransform, then draws ticks, labels, needles and rim markers through private
 * DrawScope helpers. Each helper uses the same polar rule: 0° at the top, growing clockwise, x =
 * center.x + r·sin, y = center.y − r·cos. Only the hub and the lubber triangle are drawn after the
 * transform, so they stay fixed. Every picture is derived afresh from the parameters, and no state
 * is shared between the three composables.
 */
package com.peldafen.sora.ui.compass

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import com.peldafen.sora.core.calc.CompassMath

/**
 * Rotating compass card under a fixed lubber line: the card turns with the
 * heading so the current heading sits at the top. The small chevron marks
 * the current heading at the top.
 */
@Composable
fun CompassDial(
    headingDeg: Double,
    markers: List<DialMarker>,
    mils: Boolean,
    modifier: Modifier = Modifier
) {
    // The measurer is remembered across recompositions so that labels can be measured inside the
    // draw lambda.
    val measurer = rememberTextMeasurer()
    val onSurface = MaterialTheme.colorScheme.onSurface
    val surface = MaterialTheme.colorScheme.surface
    val surfaceVariant = MaterialTheme.colorScheme.surfaceVariant
    val primary = MaterialTheme.colorScheme.primary
    val accent = Color(0xFFE53935) // red North, high contrast

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .semantics { contentDescription = "Compass heading ${CompassMath.format(headingDeg, mils)}" }
    ) {
        // Using minDimension keeps the circle inside the canvas even if the modifier breaks the
        // 1:1 aspect ratio.
        val radius = size.minDimension / 2f
        val center = Offset(size.width / 2f, size.height / 2f)

        // Card background
        drawCircle(
            brush = Brush.radialGradient(listOf(surfaceVariant, surface), center = center, radius = radius),
            radius = radius,
            center = center
        )
        // The 2dp stroke is centered on its path, so placing the path 1dp in keeps the whole ring
        // between radius − 2dp and the canvas edge.
        drawCircle(
            color = onSurface.copy(alpha = 0.18f),
            radius = radius - 1.dp.toPx(),
            center = center,
            style = Stroke(width = 2.dp.toPx())
        )

        // Rotate the card opposite the heading so the heading sits under the lubber line.
        val rot = -headingDeg.toFloat()
        // Compose rotates clockwise for positive degrees. A heading of 90 rotates the card by −90,
        // which brings the 90° tick from the right side to the top.
        withTransform({ rotate(rot, center) }) {
            // Ticks every degree
            for (d in 0 until 360) {
                // The flags nest, since every multiple of 30 is also a multiple of 10 and 5, so
                // each when below tests the most specific case first. For example, 30 gives 18dp,
                // 20 gives 13dp, 25 gives 9dp and 7 gives 5dp.
                val major = d % 30 == 0
                val ten = d % 10 == 0
                val five = d % 5 == 0
                val len = when {
                    major -> 18.dp.toPx()
                    ten -> 13.dp.toPx()
                    five -> 9.dp.toPx()
                    else -> 5.dp.toPx()
                }
                // There is no major branch here, so 30° ticks share the 2dp width of the 10°
                // ticks.
                val stroke = when {
                    ten -> 2.dp.toPx()
                    five -> 1.4.dp.toPx()
                    else -> 0.8.dp.toPx()
                }
                // The d == 0 check must come before ten, otherwise the north tick would be drawn
                // grey.
                val color: Color = when {
                    d == 0 -> accent
                    ten -> onSurface.copy(alpha = 0.9f)
                    five -> onSurface.copy(alpha = 0.6f)
                    else -> onSurface.copy(alpha = 0.35f)
                }
                // The outer end sits 4dp inside the rim so that the ticks clear the border ring.
                tick(center, radius - 4.dp.toPx(), len, d.toDouble(), color, stroke)
            }

            // Numeric labels, skipping the cardinal positions (drawn as letters below)
            val labelRadius = radius - 34.dp.toPx()
            // In degrees this yields eight labels (30, 60, 120, …). In mils, 0 to 315 in steps of
            // 45 leaves only 45, 135, 225 and 315 once the multiples of 90 are skipped. The mils
            // text is the CompassMath.toMils result divided by 100.
            val step = if (mils) 45 else 30
            for (d in 0 until 360 step step) {
                if (d % 90 == 0) continue
                label(
                    measurer,
                    text = if (mils) (CompassMath.toMils(d.toDouble()) / 100).toString() else "$d",
                    center = center,
                    radius = labelRadius,
                    deg = d.toDouble(),
                    style = TextStyle(onSurface.copy(alpha = 0.85f), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                )
            }

            // Cardinal letters: N big & red, others large
            val cardinalRadius = radius - 58.dp.toPx()
            // With mils, cardinals sit on an inner ring slightly outside the intercardinals
            val mlsExtra = if (mils) 4.dp.toPx() else 0f
            listOf(0 to "N", 90 to "E", 180 to "S", 270 to "W").forEach { (d, t) ->
                val color = if (d == 0) accent else onSurface
                // In degrees, the cardinal letters reuse the numeric ring, 34dp in, where numbers
                // were skipped. In mils, they sit 54dp in, 4dp outside the 58dp intercardinal
                // ring.
                val rr = if (mils) cardinalRadius + mlsExtra else labelRadius
                label(measurer, t, center, rr, d.toDouble(),
                    TextStyle(color, fontSize = 22.sp, fontWeight = FontWeight.Black)
                )
            }
            // Intercardinal letters are drawn in both modes. In mils mode they share bearings with
            // the numeric labels but sit on the inner ring.
            listOf(45 to "NE", 135 to "SE", 225 to "SW", 315 to "NW").forEach { (d, t) ->
                label(measurer, t, center, cardinalRadius, d.toDouble(),
                    TextStyle(onSurface.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                )
            }

            // Needle: north (red) / south (light)
            val needleLen = radius * 0.42f
            // Both needles are inside the rotated card, so the red one always points at the card's
            // 0° mark and is 42% of the radius long.
            needle(center, needleLen, 0.0, accent)
            needle(center, needleLen, 180.0, onSurface.copy(alpha = 0.35f))

            // Markers pinned on the rim (rotate with the card)
            markers.forEach { m ->
                rimMarker(center, radius - 22.dp.toPx(), m.bearingDeg, m.color, m.filled)
            }
        }

        // Fixed center hub
        drawCircle(color = surface, radius = 7.dp.toPx(), center = center)
        drawCircle(color = onSurface.copy(alpha = 0.6f), radius = 7.dp.toPx(), center = center,
            style = Stroke(width = 2.dp.toPx()))

        // Fixed lubber / heading pointer at top
        val top = center.y - radius
        // The fixed triangle is 20dp wide along the top edge with its apex 18dp inward, so it
        // points down at the card.
        val tri = Path().apply {
            moveTo(center.x - 10.dp.toPx(), top)
            lineTo(center.x + 10.dp.toPx(), top)
            lineTo(center.x, top + 18.dp.toPx())
            close()
        }
        drawPath(tri, primary)
    }
}

/**
 * p1 and p2 lie on the same radial line, from outer − len to outer. For deg = 90, s = 1 and c = 0,
 * which gives a horizontal tick to the right of center.
 */
private fun DrawScope.tick(center: Offset, outer: Float, len: Float, deg: Double, color: Color, width: Float) {
    val r = Math.toRadians(deg)
    val s = sin(r).toFloat()
    val c = cos(r).toFloat()
    val p1 = Offset(center.x + (outer - len) * s, center.y - (outer - len) * c)
    val p2 = Offset(center.x + outer * s, center.y - outer * c)
    drawLine(color = color, start = p1, end = p2, strokeWidth = width)
}

/**
 * The text is re-measured on every call, and its center is placed on the circle at the bearing.
 */
private fun DrawScope.label(
    measurer: TextMeasurer, text: String, center: Offset, radius: Float, deg: Double, style: TextStyle
) {
    val r = Math.toRadians(deg)
    val layout = measurer.measure(text, style)
    val pos = Offset(
        center.x + radius * sin(r).toFloat(),
        center.y - radius * cos(r).toFloat()
    )
    // Orient each label along its bearing, centered on its position
    withTransform({ rotate(deg.toFloat(), pos) }) {
        // Rotating about pos, which is also the text's center, spins the label in place. At 0° it
        // reads upright, and at 180° it is turned upside down relative to the card.
        drawText(layout, topLeft = Offset(pos.x - layout.size.width / 2f, pos.y - layout.size.height / 2f))
    }
}

/**
 * The needle is a triangle with its tip len along the bearing and a 14dp base across the center.
 * (c, s) is perpendicular to the bearing direction (s, −c). For deg = 0, the tip is (cx, cy − len)
 * and the base runs from (cx − w, cy) to (cx + w, cy).
 */
private fun DrawScope.needle(center: Offset, len: Float, deg: Double, color: Color) {
    val r = Math.toRadians(deg)
    val s = sin(r).toFloat()
    val c = cos(r).toFloat()
    val tip = Offset(center.x + len * s, center.y - len * c)
    val w = 7.dp.toPx()
    val left = Offset(center.x + w * c, center.y + w * s)
    val right = Offset(center.x - w * c, center.y - w * s)
    val path = Path().apply {
        moveTo(tip.x, tip.y)
        lineTo(left.x, left.y)
        lineTo(right.x, right.y)
        close()
    }
    drawPath(path, color)
}

/**
 * (sx, sy) is a 9dp vector pointing outward along the bearing. The tip is pos + (sx, sy), and the
 * two base corners are pos − 0.6·(sx, sy) ± 0.8·(−sy, sx). This gives an outward-pointing triangle
 * 14.4dp wide whose base lies 5.4dp inside pos. An unfilled marker is drawn as a 2dp outline.
 */
private fun DrawScope.rimMarker(center: Offset, radius: Float, deg: Double, color: Color, filled: Boolean) {
    val r = Math.toRadians(deg)
    val pos = Offset(center.x + radius * sin(r).toFloat(), center.y - radius * cos(r).toFloat())
    val s = 9.dp.toPx()
    val sx = sin(r).toFloat() * s
    val sy = -cos(r).toFloat() * s
    val pennant = Path().apply {
        moveTo(pos.x + sx, pos.y + sy)
        lineTo(pos.x - sy * 0.8f - sx * 0.6f, pos.y + sx * 0.8f - sy * 0.6f)
        lineTo(pos.x + sy * 0.8f - sx * 0.6f, pos.y - sx * 0.8f - sy * 0.6f)
        close()
    }
    if (filled) drawPath(pennant, color) else drawPath(pennant, color, style = Stroke(width = 2.dp.toPx()))
}

/**
 * Fine scale: a one-degree ruler around zero with a pointer showing the offset.
 * [offsetDeg] is the signed offset (negative draws the pointer left of zero),
 * clamped to the ruler's range.
 */
@Composable
fun FineScale(offsetDeg: Double, color: Color, mils: Boolean, modifier: Modifier = Modifier, height: Dp = 56.dp) {
    val measurer = rememberTextMeasurer()
    val onSurface = MaterialTheme.colorScheme.onSurface
    val primary = MaterialTheme.colorScheme.primary
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .semantics { contentDescription = "Off by ${"%.0f".format(offsetDeg)} degrees" }
    ) {
        val w = size.width
        val h = size.height
        // There are 44 degree slots across the width, so tick −22 lands at x = 0 and tick +22 at x
        // = w. The pointer is clamped to ±21, one degree in from each edge. With w = 440, the
        // spacing is 10px per degree.
        val halfRange = 21
        val pxPerDeg = w / (halfRange * 2f + 2f)
        val center = w / 2f

        for (i in -22..22) {
            val x = center + i * pxPerDeg
            // In Kotlin, −5 % 5 is 0, so negative major ticks are caught as well.
            val major = i % 5 == 0
            val len = if (major) h * 0.45f else h * 0.25f
            drawLine(
                color = onSurface.copy(alpha = if (major) 0.85f else 0.4f),
                start = Offset(x, 0f), end = Offset(x, len),
                strokeWidth = (if (major) 2.dp else 1.dp).toPx()
            )
            if (i % 10 == 0) {
                // Integer division truncates toward zero. In mils, 10 shows 177 and −20 shows
                // −355. In degrees, the labels read +10°, 0° and −10°, with the minus sign coming
                // from Int.toString.
                val txt = if (mils) (i * 6400 / 360).toString() else (if (i > 0) "+" else "") + "$i°"
                val layout = measurer.measure(txt, TextStyle(onSurface.copy(alpha = 0.7f), fontSize = 11.sp))
                drawText(layout, topLeft = Offset(x - layout.size.width / 2f, h - layout.size.height))
            }
        }

        // Center zero line
        drawLine(color = primary, start = Offset(center, 0f), end = Offset(center, h * 0.7f), strokeWidth = 3.dp.toPx())

        // Off-target pointer
        val clamped = offsetDeg.coerceIn(-halfRange.toDouble(), halfRange.toDouble())
        // With w = 440, an offset of 5 lands at 270px. An offset of −30 clamps to −21 and lands at
        // 10px.
        val px = (center + clamped * pxPerDeg).toFloat()
        // The triangle's apex is at mid-height and points up toward the ticks. Its base is 18dp
        // wide and 12.6dp lower.
        val tri = Path().apply {
            moveTo(px, h * 0.5f)
            lineTo(px - 9.dp.toPx(), h * 0.5f + 1.4f * 9.dp.toPx())
            lineTo(px + 9.dp.toPx(), h * 0.5f + 1.4f * 9.dp.toPx())
            close()
        }
        drawPath(tri, color)
        // The translucent halo is centered on the zero line, not on the pointer, and only appears
        // while the raw offset is within one degree.
        if (kotlin.math.abs(offsetDeg) < 1.0) {
            drawCircle(color = color.copy(alpha = 0.25f), radius = 18.dp.toPx(), center = Offset(center, h * 0.35f))
        }
    }
}

/** Tiny two-axis bubble level: [ok] colour when nearly level, [warn] colour when tilted. */
@Composable
fun BubbleLevel(pitchDeg: Double, rollDeg: Double, ok: Color, warn: Color, modifier: Modifier = Modifier, sizeDp: Dp = 76.dp) {
    Box(modifier = modifier.size(sizeDp)) {
        val outline = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
        // The combined tilt sets both the spoken value, truncated by toInt, and the bubble colour.
        val tiltMag = sqrt(pitchDeg * pitchDeg + rollDeg * rollDeg)
        Canvas(Modifier.size(sizeDp).semantics { contentDescription = "Tilt ${tiltMag.toInt()} degrees" }) {
            val r = size.minDimension / 2f
            // The center (r, r) assumes a square canvas, which size(sizeDp) provides.
            val c = Offset(r, r)
            drawCircle(color = outline, radius = r - 1.dp.toPx(), center = c, style = Stroke(width = 1.5.dp.toPx()))
            drawCircle(color = outline, radius = r * 0.3f, center = c, style = Stroke(width = 1.dp.toPx()))
            drawLine(outline, Offset(c.x - r, c.y), Offset(c.x + r, c.y), strokeWidth = 0.8.dp.toPx())
            drawLine(outline, Offset(c.x, c.y - r), Offset(c.x, c.y + r), strokeWidth = 0.8.dp.toPx())

            val maxDeg = 25f
            // Each axis is clamped separately to ±25° and scaled so that 25° moves the bubble
            // 0.8r. With r = 100px, a roll of 10 shifts it 32px right, and a positive pitch moves
            // it up. Because the clamps are separate, a diagonal tilt can reach about 1.13r from
            // the center.
            val dx = ((rollDeg.coerceIn(-maxDeg.toDouble(), maxDeg.toDouble())) * (r * 0.8f / maxDeg)).toFloat()
            val dy = (-(pitchDeg.coerceIn(-maxDeg.toDouble(), maxDeg.toDouble())) * (r * 0.8f / maxDeg)).toFloat()
            // The threshold is strict. A pitch of 2 and roll of 2 gives 2.83 and the ok colour,
            // while a pitch of 3 with no roll gives the warn colour.
            val bubbleColor = if (tiltMag < 3.0) ok else warn
            drawCircle(color = bubbleColor, radius = r * 0.22f, center = Offset(c.x + dx, c.y + dy))
        }
    }
}
