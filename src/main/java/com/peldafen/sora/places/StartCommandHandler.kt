/*
 * Dispatches a start intent's action to the matching recorder service call or state change, and
 * leaves everything unchanged for a null intent or an unknown action. Every path then forces a
 * notification refresh and lets the service decide whether to stop.
 */
package com.peldafen.sora.places

import android.content.Intent
import com.peldafen.sora.core.places.TrackActivity

class StartCommandHandler(
    private val intent: Intent?,
    private val service: TrackRecorderService,
) {
    suspend fun run() {
        when (intent?.action) {
            "com.peldafen.sora.RECORD_TRACK" ->
                service.startRecording(intent.getStringExtra("name"), TrackActivity.of(intent.getStringExtra("activity")))
            "com.peldafen.sora.STOP_RECORD" -> service.stopRecording()
            "com.peldafen.sora.PAUSE_RECORD" -> {
                // Hold the counter at its value when the pause began; resume continues from there.
                service.pausedSteps = service.pausedSteps ?: service.steps
                service.recorder.update { it.copy(paused = true) }
            }
            "com.peldafen.sora.RESUME_RECORD" -> {
                // Drop the steps taken while paused: shift the base so the count resumes in place.
                service.pausedSteps?.let { held ->
                    service.stepsOffset -= (service.steps - held)
                    service.steps = held
                    service.stepsAtLastPoint = held
                }
                // Clearing pausedSteps lets the next pause capture a fresh value; resuming without
                // an earlier pause only clears the paused flag.
                service.pausedSteps = null
                service.recorder.update { it.copy(paused = false, steps = service.steps) }
            }
            "com.peldafen.sora.CONTINUE_TRACK" ->
                service.continueRecording(intent.getLongExtra("id", -1L))
            "com.peldafen.sora.RENAME_TRACK" ->
                service.rename(intent.getStringExtra("name").orEmpty())
            "com.peldafen.sora.GUIDE" ->
                service.recorder.update { it.copy(guidance = service.c.mapBus.target.value != null) }
            "com.peldafen.sora.TRACK_ACTIVITY" ->
                service.recorder.update {
                    it.copy(chosenActivity = TrackActivity.of(intent.getStringExtra("activity")))
                }
        }
        // Runs for every action, including an unmatched one, so the notification reflects the
        // state just set.
        service.refreshNotification(force = true)
        service.maybeStop()
    }
}
