package com.peldafen.sora.ui.mapcore

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.BuiltStyle

/**
 * Builds the map style from the settings' layer config and custom sources.
 *
 * Holds null until the style is built, and stays null if building fails.
 */
@Composable
fun rememberMapStyle(settings: Settings): State<BuiltStyle?> {
    val context = LocalContext.current
    val container = context.appContainer
    val map = settings.mapConfig
    val custom = settings.customSources

    // Restarts the build whenever map or custom changes, cancelling any build still running.
    return produceState<BuiltStyle?>(
        initialValue = null,
        map,
        custom,
    ) {
        // Any exception yields null, replacing a previously built style.
        value = runCatching { container.mapStyles.build(map, custom) }.getOrNull()
    }
}
