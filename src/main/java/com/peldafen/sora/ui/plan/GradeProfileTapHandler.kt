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
