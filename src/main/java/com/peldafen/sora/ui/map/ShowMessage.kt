/*
 * Shows the given text as a snackbar, suspending until it is dismissed.
 */
package com.peldafen.sora.ui.map

import androidx.compose.material3.SnackbarHostState

private suspend fun showMessage(snackbar: SnackbarHostState, m: String) {
    snackbar.showSnackbar(m)
}
