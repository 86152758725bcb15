/*
 * Works as a no-argument callback: it passes the id read from track.p to
 * TrackRecorderService.continueTrack, then runs onOpenMap.
 */
package com.peldafen.sora.ui.tracks

import android.content.Context

import com.peldafen.sora.places.TrackRecorderService

internal class ContinueTrack(
    private val context: Context,
    private val track: TrackItem,
    private val onOpenMap: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        TrackRecorderService.continueTrack(context, track.p.id)
        onOpenMap()
    }
}
