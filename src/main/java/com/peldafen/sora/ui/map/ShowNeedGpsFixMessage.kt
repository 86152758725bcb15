/*
 * Shows a snackbar saying that route planning needs a GPS fix first.
 */
package com.peldafen.sora.ui.map

import androidx.compose.material3.SnackbarHostState

private suspend fun showNeedGpsFixMessage(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Need a GPS fix to plan a route")
}
