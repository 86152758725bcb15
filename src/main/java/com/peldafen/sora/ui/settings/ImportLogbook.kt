/*
 * Reads the file's text on the IO dispatcher and passes it to the view model's CSV importer.
 */
package com.peldafen.sora.ui.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importLogbook(
    vm: SettingsViewModel,
    context: Context,
    uri: Uri,
    message: MutableState<String?>,
) {
    val csv = withContext(Dispatchers.IO) { readCsvText(context, uri) }
    // A failed read skips the import; otherwise the importer's returned string becomes the
    // message.
    val result = if (csv == null) "Couldn't read the file" else vm.importCsv(csv)
    message.value = result
}
