/*
 * Handles taps on a picture being calibrated. Each tap is converted from screen space to bitmap
 * pixels and stored as the first or second reference point, depending on the current step.
 */
package com.peldafen.sora.ui.map

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class PictureCalibrationTapHandler(
    private val x0: Float,
    private val scale: Float,
    private val y0: Float,
    private val bmp: Bitmap,
    private val step: MutableIntState,
    private val pixA: MutableState<Offset?>,
    private val pixB: MutableState<Offset?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { off ->
            // Map the tap from screen space into bitmap pixel coordinates.
            val px = (off.x - x0) / scale
            // With x0 = 100 and scale 0.5, a tap at x = 300 maps to px = (300 - 100) / 0.5 = 400.
            val py = (off.y - y0) / scale
            // Taps off the image are dropped; the ranges are closed, so a tap exactly on the right
            // or bottom edge still counts.
            if (px !in 0f..bmp.width.toFloat() || py !in 0f..bmp.height.toFloat()) {
                return@detectTapGestures
            }
            // Step 0 fills point A and any other step overwrites point B; the handler never
            // advances the step itself.
            if (step.intValue == 0) {
                pixA.value = Offset(px, py)
            } else {
                pixB.value = Offset(px, py)
            }
        }
    }
}
