/*
 * Shares a jump by reserving a share link, rendering a card that carries that link, uploading the
 * jump and handing the image to a share call. The reservation has to come first, because its URL
 * goes onto the card and its id names the saved link image. Progress and errors go into the status
 * state. The busy state is true for the whole run.
 */
package com.peldafen.sora.ui.share

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.account.SignInException
import com.peldafen.sora.core.account.Visibility
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.share.CardFormat
import com.peldafen.sora.core.share.CardMap
import com.peldafen.sora.core.share.ShareOptions
import kotlin.coroutines.cancellation.CancellationException

/** Reserve a share link, render the chosen card, upload the jump and share the image. */
@Suppress("LongParameterList")
suspend fun shareJump(
    container: AppContainer,
    jumpId: Long,
    jump: JumpEntity,
    candidateId: String,
    visibility: Visibility,
    settings: Settings,
    name: String?,
    key: String,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    mapStyle: MutableState<CardMap>,
    format: MutableState<CardFormat>,
    previewKey: MutableState<String?>,
    preview: MutableState<Bitmap?>,
    includeNotes: MutableState<Boolean>,
    includeWinds: MutableState<Boolean>,
) {
    busy.value = true
    status.value = "Preparing…"
    try {
        val share = container.share
        // Reuses the jump's existing share id when it has one and falls back to the candidate id
        // otherwise.
        val locked = share.reserve(jumpId, jump.shareId ?: candidateId, visibility.id)
        val input =
            share.cardInput(jumpId, locked.shareUrl, settings.units, name)
                ?: error("Jump not found")
        // The link-format card is always rendered and saved under the reserved id, even when
        // another format was chosen.
        val linkImage = share.renderer.render(input, CardFormat.LINK, mapStyle.value)
        share.saveLinkImage(locked.shareId!!, linkImage)
        val image =
            when {
                format.value == CardFormat.LINK -> linkImage
                // A cached preview is reused only when its key matches the current key, which
                // skips a second render.
                previewKey.value == key && preview.value != null -> preview.value!!
                else -> share.renderer.render(input, format.value, mapStyle.value)
            }
        status.value = "Uploading…"
        val upload =
            share.upload(
                jumpId,
                ShareOptions(visibility.id, includeNotes.value, includeWinds.value),
            )
        status.value = upload.message
        share.shareImage(image, shareText(jump, settings, upload.url))
    } catch (e: SignInException) {
        status.value = e.message
    } catch (e: CancellationException) {
        busy.value = false
        throw e
    } catch (e: Exception) {
        status.value = "Couldn't share: ${e.message}"
    }
    busy.value = false
}
