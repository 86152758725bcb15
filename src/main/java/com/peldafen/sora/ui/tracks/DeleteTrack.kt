/*
 * Deletes a track through the view model at once, then shows a long snackbar in the given scope
 * that offers an undo.
 */
package com.peldafen.sora.ui.tracks

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteTrack(
    private val viewModel: TracksViewModel,
    private val track: TrackItem,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        delete()
    }

    private fun delete() {
        viewModel.delete(track)
        // showSnackbar suspends until the snackbar is dismissed or its action is tapped, so it
        // must run inside a coroutine.
        scope.launch {
            val result = snackbar.showSnackbar(
                message = "Deleted “${track.p.name}”",
                actionLabel = "Undo",
                duration = SnackbarDuration.Long,
            )
            // Only tapping Undo restores the track; a timeout or a swipe dismissal leaves the
            // deletion in place.
            if (result == SnackbarResult.ActionPerformed) {
                viewModel.undoDelete()
            }
        }
    }
}
