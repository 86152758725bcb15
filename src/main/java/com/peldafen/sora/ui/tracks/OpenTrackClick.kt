/*
 * When invoked, passes the id read from track.p to onOpenTrack.
 */
package com.peldafen.sora.ui.tracks

internal class OpenTrackClick(
    private val onOpenTrack: (Long) -> Unit,
    private val track: TrackItem,
) : () -> Unit {
    override fun invoke() = onOpenTrack(track.p.id)
}
