/*
 * Restores a backup from the URI, restarting the app on success and setting a message only on
 * failure.
 */
package com.peldafen.sora.ui.settings

import android.app.Activity
import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.peldafen.sora.core.io.BackupManager

internal suspend fun restoreBackup(context: Context, uri: Uri, message: MutableState<String?>) {
    val ok = BackupManager.restore(context, uri)
    // With a non-Activity context, a successful restore sets no message and does not restart.
    if (ok) {
        // Only an Activity context can restart the app.
        (context as? Activity)?.let { BackupManager.restartApp(it) }
    } else {
        message.value = "That file isn't a Sora backup"
    }
}
