/*
 * Builds a handler that Compose calls on each press. It starts the fill on the given scope,
 * suspends until release, and then rewinds only if the fill is still running.
 */
package com.peldafen.sora.ui.jump

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Holding fills the progress over 1.2 s and then unlocks; releasing early rewinds it.
fun jumpLockPressHandler(
    scope: CoroutineScope,
    progress: Animatable<Float, AnimationVector1D>,
    onUnlock: () -> Unit,
): suspend PressGestureScope.(Offset) -> Unit = { _ ->
    val fillJob = scope.launch {
        progress.animateTo(1f, tween(durationMillis = 1200, easing = LinearEasing))
        // This is reached only after the full 1200 ms animateTo completes, because cancelling the
        // job throws out of animateTo first.
        onUnlock()
        // Snapping back to 0 lets the next hold start empty.
        progress.snapTo(0f)
    }
    tryAwaitRelease()
    if (fillJob.isActive) {
        // The job is still active only when the release came before the fill finished.
        fillJob.cancel()
        scope.launch {
            progress.animateTo(0f, tween(durationMillis = 150))
        }
    }
}
