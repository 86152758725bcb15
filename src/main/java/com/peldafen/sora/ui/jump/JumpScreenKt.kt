package com.peldafen.sora.ui.jump

import androidx.compose.runtime.State
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.share.LiveShareState

// Read the current value of observed share and drop-zone state for the live and landed screens.
internal fun liveScreenShareState(state: State<LiveShareState?>): LiveShareState? = state.value

/**
 * Passes null through unchanged when the state holds no drop zone, so callers must handle it.
 */
private fun landedDropZone(state: State<DropZoneEntity?>): DropZoneEntity? = state.value

internal fun landedShareState(state: State<LiveShareState?>): LiveShareState? = state.value
