/*
 * Turns the shared repositories into compass streams. Position and active drop zone become
 * StateFlows that stay live for five seconds after the last subscriber leaves. The target passes
 * straight through from the map bus, and settings changes run as launched jobs under the crash
 * handler.
 */
package com.peldafen.sora.ui.compass

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.places.NavTarget
import com.peldafen.sora.core.sensors.HeadingProvider
import com.peldafen.sora.util.CrashGuard

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Adapts the shared repositories into compass-specific streams. */
class CompassViewModel(appContainer: AppContainer) : ViewModel() {
    private val appContainer = appContainer
    /**
     * Positions without a fix map to null, so null means either no emission yet or no fix held.
     */
    val position =
        appContainer.sensors.locationRepository.positionFlow()
            .map { if (it.hasFix) it else null }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val dz = appContainer.dropZones.observeActive()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** The current navigation target from the map bus. */
    val target: StateFlow<NavTarget?> = appContainer.mapBus.target

    val heading = HeadingProvider(appContainer.appContext)

    /**
     * Returns the launched job so callers can join or cancel the settings write.
     */
    fun update(transform: (Settings) -> Settings): Job = viewModelScope.launch(CrashGuard.handler) {
        appContainer.settings.update(transform)
    }
}
