/*
 * Renders a jump to a PNG card and shares it with accompanying text, holding the busy flag during
 * the work and writing any failure into the status state.
 */
package com.peldafen.sora.ui.share

import androidx.compose.runtime.MutableState
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.share.CardFormat
import com.peldafen.sora.core.share.CardMap
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun shareJumpImage(
    busy: MutableState<Boolean>,
    container: AppContainer,
    jumpId: Long,
    settings: Settings,
    athleteName: String?,
    j: JumpEntity,
    format: MutableState<CardFormat>,
    map: MutableState<CardMap>,
    status: MutableState<String?>,
) {
    // The flag is set before the try so the finally block clears it on every path, including the
    // early return when no input exists.
    busy.value = true
    try {
        val input = container.share.cardInput(
            jumpId = jumpId,
            url = null,
            units = settings.units,
            jumper = athleteName,
        ) ?: return
        val png = container.share.renderer.render(
            input = input,
            format = format.value,
            map = map.value,
        )
        container.share.shareImage(png, shareText(j, settings, url = null))
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        status.value = "Couldn't create the image: ${t.message}"
    } finally {
        busy.value = false
    }
}
