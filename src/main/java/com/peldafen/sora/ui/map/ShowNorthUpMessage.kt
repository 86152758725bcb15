/*
 * Shows a snackbar confirming the map is now oriented north up.
 */
package com.peldafen.sora.ui.map

import androidx.compose.material3.SnackbarHostState

internal suspend fun showNorthUpMessage(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("North up")
}
