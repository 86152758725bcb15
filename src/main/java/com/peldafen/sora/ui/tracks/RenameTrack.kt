/*
 * Marks this track as the one being renamed by storing it in the shared renaming state, which
 * replaces any earlier value.
 */
package com.peldafen.sora.ui.tracks

import androidx.compose.runtime.MutableState

internal class RenameTrack(
    private val track: TrackItem,
    private val renaming: MutableState<TrackItem?>,
) : () -> Unit {
    override fun invoke() {
        rename()
    }

    private fun rename() {
        renaming.value = track
    }
}
