/*
 * Starts an export by setting the shared exporting state to a one-element list holding this track,
 * which replaces any earlier list.
 */
package com.peldafen.sora.ui.tracks

import androidx.compose.runtime.MutableState

internal class ExportTrack(
    private val track: TrackItem,
    private val exporting: MutableState<List<TrackItem>>,
) : () -> Unit {
    override fun invoke() {
        export()
    }

    private fun export() {
        exporting.value = listOf(track)
    }
}
