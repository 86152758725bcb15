package com.peldafen.sora.ui.plan

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.dp

/**
 * Pointer-input handler for the grade profile chart's tap-to-scrub gesture: maps the
 * tapped x position to a sample index and reports it through [onCursor].
 */
internal fun gradeProfileTapHandler(
    onCursor: (Int) -> Unit,
    maxX: Double,
    n: Int,
    xs: DoubleArray,
): PointerInputEventHandler =
    PointerInputEventHandler {
        // Taps are measured from the plot's left edge, so x and width both exclude the 46 dp
        // padding.
        val padL = 46.dp.toPx()
        val w = size.width - padL
        detectTapGestures { offset ->
            onCursor(indexAt(maxX, n, xs, offset.x, padL, w))
        }
    }

/**
 * The sample under a tap at [px]: the tap's share of the plot width [w] (measured from [padL])
 * scaled to [maxX], then the first sample whose x is at or past it (the last one past the end).
 */
private fun indexAt(maxX: Double, n: Int, xs: DoubleArray, px: Float, padL: Float, w: Float): Int {
    val xv = ((px - padL) / w).coerceIn(0f, 1f) * maxX
    var lo = 0
    var hi = n - 1
    while (lo < hi) {
        val mid = (lo + hi) / 2
        if (xs[mid] < xv) lo = mid + 1 else hi = mid
    }
    return lo
}
