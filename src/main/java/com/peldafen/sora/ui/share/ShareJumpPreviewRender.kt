/*
 * Builds a share card bitmap for one jump and publishes it into Compose state, setting a rendering
 * flag first and clearing it last, with the bitmap and its key written in between.
 */
package com.peldafen.sora.ui.share

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.share.CardFormat
import com.peldafen.sora.core.share.CardMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

// Renders the share card preview; any failure but a cancellation leaves the preview empty.
internal class ShareJumpPreviewRender(
    private val key: String,
    private val rendering: MutableState<Boolean>,
    private val container: AppContainer,
    private val jumpId: Long,
    private val cardUrl: String?,
    private val settings: Settings,
    private val name: String?,
    private val formatState: MutableState<CardFormat>,
    private val mapStyleState: MutableState<CardMap>,
    private val preview: MutableState<Bitmap?>,
    private val previewKey: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        rendering.value = true
        val bmp = runCatching {
            // A null card input returns null from the block, so the preview is cleared rather than
            // rendered.
            val input = container.share.cardInput(jumpId, cardUrl, settings.units, name)
                ?: return@runCatching null
            // Format and map style are read only now, after the input lookup, so their latest
            // state values are used.
            container.share.renderer.render(input, formatState.value, mapStyleState.value)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        preview.value = bmp
        // The key is stored even when the bitmap is null, marking this key's render as finished.
        previewKey.value = key
        rendering.value = false
    }
}
