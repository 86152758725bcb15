package com.peldafen.sora.ui.map

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.sensors.GnssHealthData
import com.peldafen.sora.core.sensors.PositionData
import com.peldafen.sora.getAppContainer

// --- Constellation colours -------------------------------------------------------------
private val CONSTELLATION_COLORS = mapOf(
    "GPS"     to Color(0xFF2962FF),
    "Galileo" to Color(0xFF00B8D4),
    "GLONASS" to Color(0xFFFF3B30),
    "BeiDou"  to Color(0xFFFF8A00),
    "QZSS"    to Color(0xFFAA00FF),
    "NavIC"   to Color(0xFF34C759),
    "SBAS"    to Color(0xFF795548),
)

// --- GNSS diagnostics dialog ----------------------------------------------------------

/**
 * Full-screen GNSS status dialog.
 *
 * Uses a plain [Dialog] with a full-size [Surface]. Sources are collected with
 * `produceState` off `locationRepository.positionFlow()` and
 * `locationRepository.gnssStatusFlow()`, so they are only collected while this
 * composable is in composition.
 */
@Composable
fun GnssDialog(settings: Settings, onDismiss: () -> Unit) {
    val appContainer = LocalContext.current.getAppContainer()
    // Starts at EMPTY so the dialog draws before the first status arrives; collection is cancelled
    // when the dialog leaves composition.
    val gnssState = produceState(GnssHealthData.EMPTY) {
        appContainer.sensors.locationRepository.gnssStatusFlow().collect { value = it }
    }
    // Null means no position has been emitted yet, so the content must handle a missing fix.
    val posState = produceState<PositionData?>(null) {
        appContainer.sensors.locationRepository.positionFlow().collect { value = it }
    }
    
    // Turning off the platform default width lets the Surface fill the whole screen; otherwise the
    // dialog window is capped at the platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            // no background specified, uses the theme surface colour
        ) {
            // The State holders are passed unread, so only the content reads the values.
            GnssDialogSurfaceContent(settings, onDismiss, posState, gnssState)
        }
    }
}
