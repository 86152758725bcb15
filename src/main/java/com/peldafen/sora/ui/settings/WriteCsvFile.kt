package com.peldafen.sora.ui.settings

import android.content.Context
import android.net.Uri

/** Writes a CSV string out to a user-picked URI; returns whether it succeeded. */
internal fun writeCsvFile(context: Context, uri: Uri, csv: String): Boolean =
    runCatching {
        // A null stream or any thrown exception both report false.
        context.contentResolver.openOutputStream(uri)?.use {
            it.write(csv.toByteArray())
        } != null
    }.getOrDefault(false)
