package com.peldafen.sora.ui.places

import android.net.Uri

/** Write [bytes] to [uri] through the content resolver. */
internal suspend fun PlacesViewModel.writeBytes(uri: Uri, bytes: ByteArray) {
    val context = c.appContext
    // A null stream from the resolver throws here; use closes the stream even if write fails.
    context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
}
