/*
 * Wraps decodeSampled as a suspending call that loads the bitmap for a URI, possibly null.
 */
package com.peldafen.sora.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal class PictureCalibrationBitmapLoader(private val context: Context, private val uri: Uri) {
    suspend operator fun invoke(): Bitmap? =
        decodeSampled(context, uri, 2048)
}
