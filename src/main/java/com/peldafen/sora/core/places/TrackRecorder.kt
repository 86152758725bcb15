package com.peldafen.sora.core.places

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holder of the live [RecorderState], one per app (AppContainer.recorder). The recording service
 * writes it; the screens, the notification and the location guard read [state].
 */
class TrackRecorder {
    private val _state = MutableStateFlow(RecorderState())

    val state: StateFlow<RecorderState> = _state.asStateFlow()

    /** Atomically replaces the state with [transform] of the current one. */
    fun update(transform: (RecorderState) -> RecorderState) = _state.update(transform)
}
