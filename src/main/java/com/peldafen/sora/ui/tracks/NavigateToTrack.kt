/*
 * Passes the track and the zoom flag to viewModel.navigate, then runs onOpenMap.
 */
package com.peldafen.sora.ui.tracks

internal class NavigateToTrack(
    private val viewModel: TracksViewModel,
    private val track: TrackItem,
    private val onOpenMap: () -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(zoom: Boolean) {
        viewModel.navigate(track, zoom)
        onOpenMap()
    }
}
