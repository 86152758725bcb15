/*
 * Shares a bitmap along with a caption built from the card, and sets the shared busy flag while
 * the share runs. Status is written only when the share throws, so a successful share leaves any
 * earlier message in place.
 */
package com.peldafen.sora.ui.share

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.share.ActivityBackground
import com.peldafen.sora.core.share.ActivityCard

import kotlinx.coroutines.CoroutineScope

/** Shares the edited image with the caption from [shareText]; a failure is
 *  reported in [status]. */
internal class ActivityImageShare(
    private val busy: MutableState<Boolean>,
    private val container: AppContainer,
    private val bitmap: Bitmap,
    private val shareText: (ActivityCard) -> String,
    private val card: ActivityCard,
    private val background: MutableState<ActivityBackground>,
    private val status: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // The sticker flag reflects the background selected when the share starts, not when
            // the card was created.
            container.share.shareImage(
                bitmap,
                shareText(card),
                background.value == ActivityBackground.STICKER,
                "Share image",
            )
        } catch (e: Throwable) {
            status.value = "Couldn't share: ${e.message}"
        }
        // This line runs after both a success and a caught failure, so busy is cleared either way.
        busy.value = false
    }
}
