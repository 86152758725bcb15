/*
 * Announces the chosen map rotation mode in a snackbar; any value other than "COMPASS" is
 * described as track up.
 */
package com.peldafen.sora.ui.map

import androidx.compose.material3.SnackbarHostState

internal suspend fun showRotationModeMessage(
    snackbar: SnackbarHostState,
    next: String,
) {
    val msg = if (next == "COMPASS") {
        "Compass up — the map turns with your phone"
    } else {
        "Track up — the map turns with your direction of travel"
    }
    snackbar.showSnackbar(msg)
}
