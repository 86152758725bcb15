/*
 * Draws the track recorder panel and the small recording bar shown over other screens, both from a
 * RecorderState that these composables only read. The panel turns start, pause, resume, stop,
 * activity changes, renaming and continuing a saved track into calls on TrackRecorderService with
 * the context, and the new figures come back through the state parameter; map-side actions go out
 * through callbacks. On state.recording the panel switches between the running controls and the
 * start form, with a dismissible bar for the last saved track above the form. Most button and
 * label content is passed in from RecorderUiSingletons.
 */
package com.peldafen.sora.ui.tracks

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.places.RecorderState
import com.peldafen.sora.core.places.TrackActivity
import com.peldafen.sora.core.sensors.StepTracker
import com.peldafen.sora.places.TrackRecorderService
import com.peldafen.sora.ui.components.Metric
import com.peldafen.sora.ui.places.NameDialog
import com.peldafen.sora.ui.places.duration

/** The recording red, the same as a new recorded track's colour. */
internal val recordRed = Color(0xFFFF3B30)

/**
 * The recorder: before a recording, a name field, the activity choice and "Start recording";
 * during one, the live figures, the activity override, pause/resume/stop and the actions that
 * go with a recording (waypoint, photo, live share, the track library). After a recording the
 * saved track is offered for sharing, opening or resuming.
 *
 * Recording is driven through [TrackRecorderService]; the map hosts this panel and does the
 * actions that need it ([onAddWaypoint], [onAddPhoto], [onShareLive]).
 */
@Composable
fun RecorderPanel(
    state: RecorderState,
    settings: Settings,
    onAddWaypoint: () -> Unit,
    onAddPhoto: () -> Unit,
    onShareLive: () -> Unit,
    onAllTracks: () -> Unit,
    onOpenTrack: (Long) -> Unit,
    onShareTrack: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (state.recording) {
            RunningRecorder(state, settings.units, onAddWaypoint, onAddPhoto, onShareLive, onAllTracks)
        } else {
            // Keyed on lastSavedId, so closing the bar hides only that track's bar and a newly
            // saved track shows again; the flag also starts over whenever a recording runs, since
            // this branch then leaves composition.
            var closed by remember(state.lastSavedId) { mutableStateOf(false) }
            // Copied to a local val so the lambdas below capture a non-null id.
            val saved = state.lastSavedId
            if (saved != null && !closed) {
                SavedTrackBar(state, onShare = { onShareTrack(saved) }, onDetails = { onOpenTrack(saved) },
                    onClose = { closed = true })
            }
            // The start form shows whether or not the saved-track bar is above it.
            StartForm(settings)
        }
    }
}

/** Name, activity and the permission step counting needs, then "Start recording". */
@Composable
private fun StartForm(settings: Settings) {
    val context = LocalContext.current
    // Name and activity survive configuration changes; a null activity means auto-detect.
    var name by rememberSaveable { mutableStateOf("") }
    var activity by rememberSaveable { mutableStateOf<TrackActivity?>(null) }
    // hasPermission is read once, when the form enters composition; after that only the launcher's
    // result updates the flag.
    var stepsAllowed by remember { mutableStateOf(StepTracker(context).hasPermission()) }
    // The launcher's callback stores whether the user granted the permission, which hides the
    // prompt below once it is granted.
    val askSteps = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { stepsAllowed = it }

    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        label = RecorderUiSingletons.nameLabel,
        placeholder = RecorderUiSingletons.namePlaceholder,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    ActivityChips(activity, RecorderUiSingletons.autoDetectChip) { activity = it }
    // Step counting reads the step sensors only with the activity-recognition grant (Android
    // 10 and later); without it the accelerometer stands in.
    if (settings.countSteps && !stepsAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Allow activity recognition to count steps with the step sensor.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // Requests the activity-recognition grant; the answer goes to the askSteps callback
            // above.
            TextButton(onClick = { askSteps.launch(Manifest.permission.ACTIVITY_RECOGNITION) }, content = RecorderUiSingletons.allowButton)
        }
    }
    // The name is trimmed and a blank one is sent as null, so "  " becomes null; a null activity
    // asks the service to auto-detect.
    Button(
        onClick = { TrackRecorderService.record(context, name.trim().ifBlank { null }, activity) },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = recordRed),
        content = RecorderUiSingletons.startButton,
    )
}

/** The live figures and controls of the recording in progress. */
@Composable
private fun RunningRecorder(
    state: RecorderState,
    units: UnitPrefs,
    onAddWaypoint: () -> Unit,
    onAddPhoto: () -> Unit,
    onShareLive: () -> Unit,
    onAllTracks: () -> Unit,
) {
    val context = LocalContext.current
    // The rename dialog's open state survives configuration changes.
    var renaming by rememberSaveable { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(state.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Null parts drop out, so with no alert the line is just the run state and the
            // activity joined by " · ".
            Text(
                listOfNotNull(
                    if (state.paused) "Paused" else "Recording",
                    "${state.shownActivity.emoji} ${state.shownActivity.label}",
                    state.lastAlert,
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Only one of pause or resume is offered, by the paused flag; stop is always there.
        if (state.paused) {
            IconButton(onClick = { TrackRecorderService.resume(context) }, content = RecorderUiSingletons.resumeIcon)
        } else {
            IconButton(onClick = { TrackRecorderService.pause(context) }, content = RecorderUiSingletons.pauseIcon)
        }
        IconButton(onClick = { TrackRecorderService.stopRecording(context) }, content = RecorderUiSingletons.stopIcon)
    }
    // Location off wins over GPS lost, so at most one of the two warnings shows.
    if (state.locationOff) Text("Location is off", color = recordRed)
    else if (state.gpsLost) Text("GPS signal lost", color = recordRed)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Metric("Distance", Units.distance(state.distanceM, units))
        Metric("Time", duration(state.elapsedS))
        Metric("Moving", duration(state.movingS))
        Metric("Speed", Units.speedFromMps(state.speedMps, units))
        Metric("Climb", "+" + Units.altitudeFromMeters(state.gainM, units))
        // Elevation shows only when known; steps only above zero, with "%,d" grouping digits, so
        // 12345 shows as "12,345" in an English locale, and the cadence line only when known.
        state.eleM?.let { Metric("Elevation", Units.altitudeFromMeters(it, units)) }
        if (state.steps > 0) Metric("Steps", "%,d".format(state.steps), sub = state.cadenceSpm?.let { "$it spm" })
    }
    // The chips show chosenActivity, so Auto-detect stays selected while the status line above
    // shows the detected shownActivity.
    ActivityChips(state.chosenActivity, RecorderUiSingletons.autoDetectRunningChip) {
        TrackRecorderService.setActivity(context, it)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { renaming = true }, content = RecorderUiSingletons.renameButton)
        OutlinedButton(onClick = onAddWaypoint, content = RecorderUiSingletons.waypointButton)
        OutlinedButton(onClick = onAddPhoto, content = RecorderUiSingletons.photoButton)
        OutlinedButton(onClick = onShareLive, content = RecorderUiSingletons.shareLiveButton)
        OutlinedButton(onClick = onAllTracks, content = RecorderUiSingletons.allTracksButton)
    }
    // The dialog closes after the rename is sent, and also when dismissed without saving.
    if (renaming) {
        NameDialog("Rename track", state.name, onDismiss = { renaming = false }, onSave = {
            TrackRecorderService.rename(context, it)
            renaming = false
        }, confirm = "Rename")
    }
}

/** "Auto-detect" plus the choosable activities; null is auto-detect. */
@Composable
private fun ActivityChips(
    selected: TrackActivity?,
    autoLabel: @Composable () -> Unit,
    onPick: (TrackActivity?) -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Auto-detect chip stands for null, so it is selected exactly when no activity is
        // chosen.
        FilterChip(selected = selected == null, onClick = { onPick(null) }, label = autoLabel)
        TrackActivity.choosable.forEach { a ->
            FilterChip(selected = selected == a, onClick = { onPick(a) }, label = { Text("${a.emoji} ${a.label}") })
        }
    }
}

/** The outcome of the last recording, with its track's actions. */
@Composable
private fun SavedTrackBar(state: RecorderState, onShare: () -> Unit, onDetails: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // Draws nothing when there is no saved id to act on.
    val id = state.lastSavedId ?: return
    Surface(tonalElevation = 2.dp, shape = RoundedCornerShape(12.dp)) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The last alert, when present, replaces "Track saved" and may wrap to two lines.
            Text(state.lastAlert ?: "Track saved", modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
            TextButton(onClick = onShare, content = RecorderUiSingletons.shareButton)
            TextButton(onClick = onDetails, content = RecorderUiSingletons.detailsButton)
            // Resume sends the saved track's id to the service to continue recording into it.
            TextButton(onClick = { TrackRecorderService.continueTrack(context, id) }, content = RecorderUiSingletons.resumeButton)
            IconButton(onClick = onClose, content = RecorderUiSingletons.closeIcon)
        }
    }
}

/**
 * The pill shown over other screens while a track is recording: a red dot, the name with the
 * distance and time, pause or resume, and stop. Tapping it opens the recorder ([onOpen]).
 */
@Composable
fun RecordingMiniBar(
    state: RecorderState,
    units: UnitPrefs,
    onOpen: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        shape = RoundedCornerShape(24.dp),
        tonalElevation = 4.dp,
        shadowElevation = 2.dp,
    ) {
        // The whole row opens the recorder on tap; the icon buttons inside take their own taps
        // instead.
        Row(
            Modifier.clickable(onClick = onOpen).padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The dot turns grey while paused and is recording red otherwise.
            Box(Modifier.size(10.dp).background(if (state.paused) Color.Gray else recordRed, CircleShape))
            Column(Modifier.weight(1f)) {
                Text(state.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
                // The second line reads distance and elapsed time, with " · paused" added while
                // paused.
                Text(
                    "${Units.distance(state.distanceM, units)} · ${duration(state.elapsedS)}" +
                        if (state.paused) " · paused" else "",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Unlike the panel, the mini bar does not call the service itself; pause, resume and
            // stop go to the caller's callbacks.
            if (state.paused) IconButton(onClick = onResume, content = RecorderUiSingletons.resumeIcon)
            else IconButton(onClick = onPause, content = RecorderUiSingletons.pauseIcon)
            IconButton(onClick = onStop, content = RecorderUiSingletons.miniBarStopIcon)
        }
    }
}
