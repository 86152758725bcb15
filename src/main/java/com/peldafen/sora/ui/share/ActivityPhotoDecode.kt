/*
 * Turns a photo URI held as a string into a Bitmap by parsing it and handing it to
 * ActivityCards.decodePhoto; a null result passes straight through.
 */
package com.peldafen.sora.ui.share

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.peldafen.sora.core.share.ActivityCards

import kotlinx.coroutines.CoroutineScope

/** Decodes the chosen photo URI via [ActivityCards]. */
internal class ActivityPhotoDecode(
    private val context: Context,
    private val u: String,
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend operator fun invoke(scope: CoroutineScope): Bitmap? =
        ActivityCards.decodePhoto(context, Uri.parse(u))
}
