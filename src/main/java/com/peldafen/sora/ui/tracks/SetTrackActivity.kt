/*
 * Passes the chosen TrackActivity, together with the bound track, to viewModel.setActivity.
 */
package com.peldafen.sora.ui.tracks

import com.peldafen.sora.core.places.TrackActivity

internal class SetTrackActivity(
    private val viewModel: TracksViewModel,
    private val track: TrackItem,
) : (TrackActivity) -> Unit {
    override fun invoke(activity: TrackActivity) {
        viewModel.setActivity(track, activity)
    }
}
