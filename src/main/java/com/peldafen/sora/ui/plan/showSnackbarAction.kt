/*
 * Shows message in the snackbar, suspending until the snackbar is dismissed.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarAction(
    snackbar: SnackbarHostState,
    message: String
) {
    snackbar.showSnackbar(message)
}
