/*
 * Shows message in the snackbar; the call suspends until it is dismissed.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarEffect(
    snackbar: SnackbarHostState,
    message: String
) {
    snackbar.showSnackbar(message)
}
