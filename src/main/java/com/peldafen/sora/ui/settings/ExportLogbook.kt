/*
 * Builds CSV text from the view model, writes it to the URI on the IO dispatcher, and reports the
 * outcome in the message.
 */
package com.peldafen.sora.ui.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportLogbook(
    vm: SettingsViewModel,
    context: Context,
    uri: Uri,
    message: MutableState<String?>,
) {
    val csv = vm.exportCsv()
    val ok = withContext(Dispatchers.IO) { writeCsvFile(context, uri, csv) }
    message.value = if (ok) "Logbook exported" else "Export failed"
}
