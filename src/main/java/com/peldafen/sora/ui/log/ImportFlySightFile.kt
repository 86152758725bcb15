/*
 * Reads a picked document as text on the IO dispatcher, then either passes it to the view model's
 * FlySight import or sets a read-failure message.
 */
package com.peldafen.sora.ui.log

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importFlySightFile(
    vm: LogViewModel,
    onOpenJump: (Long) -> Unit,
    context: Context,
    uri: Uri,
) {
    val text = withContext(Dispatchers.IO) {
        runCatching {
            // A thrown exception and a null stream both end up as null, so every read failure
            // reaches the same message.
            context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        }.getOrNull()
    }
    if (text == null) vm.importMessage.value = "Couldn't read that file"
    else vm.importFlySight(text, onOpenJump)
}
