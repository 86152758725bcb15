package com.peldafen.sora.ui.settings

import android.content.Context
import android.net.Uri

/** Reads a CSV file's text from a user-picked URI, or null if it can't be read. */
internal fun readCsvText(context: Context, uri: Uri): String? =
    runCatching {
        // A null stream or any exception yields null; the whole file is read at once.
        context.contentResolver.openInputStream(uri)
            ?.bufferedReader()
            ?.use { it.readText() }
    }.getOrNull()
