/*
 * Saves a bitmap to the gallery as a suspend function of a coroutine scope. It sets the shared
 * busy flag while the save runs and turns the boolean result into a user-facing message in status.
 */
package com.peldafen.sora.ui.share

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.share.ActivityBackground

import kotlinx.coroutines.CoroutineScope

/** Saves the edited image to the gallery, flagging sticker backgrounds, and
 *  reports the outcome in [status]. */
internal class ActivityImageSave(
    private val container: AppContainer,
    private val bitmap: Bitmap,
    private val busy: MutableState<Boolean>,
    private val background: MutableState<ActivityBackground>,
    private val status: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        busy.value = true
        // The second argument is true only when the background selected at call time is STICKER.
        val saved = container.share.saveToGallery(
            bitmap,
            background.value == ActivityBackground.STICKER,
        )
        status.value = if (saved) "Saved to Pictures/Sora" else "Couldn't save the image"
        busy.value = false
    }
}
