/*
 * Tells the user location permission is needed to record a track, suspending until the snackbar is
 * dismissed.
 */
package com.peldafen.sora.ui.map

import androidx.compose.material3.SnackbarHostState

suspend fun showLocationPermissionSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Location permission is needed to record a track")
}
