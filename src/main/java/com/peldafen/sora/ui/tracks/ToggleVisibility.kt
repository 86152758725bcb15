/*
 * Flips visibility by passing the negation of track.p.visible to viewModel.setVisible; the flag is
 * read from the stored track on each call.
 */
package com.peldafen.sora.ui.tracks

internal class ToggleVisibility(
    private val viewModel: TracksViewModel,
    private val track: TrackItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.setVisible(track, !track.p.visible)
    }
}
