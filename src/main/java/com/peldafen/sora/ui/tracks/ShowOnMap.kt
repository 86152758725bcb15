/*
 * Calls viewModel.showOnMap for the track, then runs onOpenMap.
 */
package com.peldafen.sora.ui.tracks

internal class ShowOnMap(
    private val viewModel: TracksViewModel,
    private val track: TrackItem,
    private val onOpenMap: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.showOnMap(track)
        onOpenMap()
    }
}
