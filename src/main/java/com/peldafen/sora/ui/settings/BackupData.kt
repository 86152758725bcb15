/*
 * Runs a backup to the chosen URI through BackupManager and reports whether it succeeded in the
 * shared message state.
 */
package com.peldafen.sora.ui.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.peldafen.sora.core.io.BackupManager

internal suspend fun backupData(context: Context, uri: Uri, message: MutableState<String?>) {
    val ok = BackupManager.backup(context, uri)
    message.value = if (ok) "Backup saved" else "Backup failed"
}
