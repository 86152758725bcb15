/*
 * Shows a snackbar telling the user the app is still awaiting a GPS fix.
 */
package com.peldafen.sora.ui.map

import androidx.compose.material3.SnackbarHostState

internal suspend fun showGpsWaitMessage(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Waiting for a GPS fix…")
}
