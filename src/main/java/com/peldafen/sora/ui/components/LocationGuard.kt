package com.peldafen.sora.ui.components

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.peldafen.sora.appContainer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Remembers a guarded "ensure location is ON" function.
 *
 * If location is already enabled, [onReady] runs immediately. Otherwise the
 * system enable-location dialog is launched; when it returns OK, or location
 * is on by then, [onReady] runs. If the dialog can't be launched, or no
 * resolution is available while location stays off, a fallback dialog offers
 * a deep link to system Settings. Location is also re-checked on every resume
 * via [LocationRepository.isLocationEnabled]. [onReady] is forgotten after
 * running, so later location-off changes cannot fire a stale action.
 */
@Composable
fun rememberLocationEnabler(): (onReady: () -> Unit) -> Unit {
    val context = LocalContext.current
    val container = context.appContainer
    val location = container.sensors.locationRepository
    val scope = rememberCoroutineScope()
    val pendingOnReady = remember { mutableStateOf<(() -> Unit)?>(null) }
    val showNoThanks = remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) {
        // Accept either an OK result or location being on by now.
        if (it.resultCode == Activity.RESULT_OK || location.isLocationEnabled()) {
            pendingOnReady.value?.invoke()
        }
        // Cleared whatever the result, so a cancelled dialog leaves no action behind for a later
        // resume to fire.
        pendingOnReady.value = null
    }

    // Also re-check on every ON_RESUME, unless the fallback dialog is showing.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (
                event == Lifecycle.Event.ON_RESUME &&
                pendingOnReady.value != null &&
                !showNoThanks.value &&
                location.isLocationEnabled()
            ) {
                // This fires when the user comes back from system Settings with location on. "Open
                // Settings" hides the fallback dialog but keeps the pending action, so this path
                // can run it.
                pendingOnReady.value?.invoke()
                // Cleared after running so a later resume with location on cannot repeat the
                // action.
                pendingOnReady.value = null
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    if (showNoThanks.value) {
        AlertDialog(
            onDismissRequest = {
                showNoThanks.value = false
                pendingOnReady.value = null
            },
            icon = {
                Icon(
                    imageVector = Icons.Filled.LocationOff,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                )
            },
            title = { Text("Location is still off") },
            text = {
                Text(
                    "Without location, Sora can't record your track, guide you along " +
                        "a route, or track a jump. Turn on location in system Settings " +
                        "and come back — it'll start automatically.",
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        showNoThanks.value = false
                        runCatching {
                            // Wrapped so a device with no handler for this intent does not crash;
                            // the pending action stays for the resume observer.
                            context.startActivity(
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            )
                        }
                    },
                ) { Text("Open Settings") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showNoThanks.value = false
                        pendingOnReady.value = null
                    },
                ) { Text("Not now") }
            },
        )
    }

    // Keyed on the repository so callers get a stable function across recompositions; it reads the
    // state holders at call time rather than capturing their values.
    return remember(location) {
        { onReady: () -> Unit ->
            if (location.isLocationEnabled()) {
                onReady()
            } else {
                // Stored before the async resolution so the launcher callback and the resume
                // observer can find it. A second call before either runs replaces the earlier
                // action, which is then never run.
                pendingOnReady.value = onReady
                scope.launch {
                    val request = location.enableLocationResolution()
                    if (request != null) {
                        runCatching {
                            // If the launch throws, the pending action is kept and the fallback
                            // dialog takes over.
                            launcher.launch(IntentSenderRequest.Builder(request).build())
                        }.onFailure {
                            showNoThanks.value = true
                        }
                    } else if (location.isLocationEnabled()) {
                        // Location came on while resolving — done.
                        pendingOnReady.value?.invoke()
                        // Cleared after running, as in the resume observer.
                        pendingOnReady.value = null
                    } else {
                        // No resolution available — offer the Settings deep link.
                        showNoThanks.value = true
                    }
                }
            }
        }
    }
}

/**
 * Persistent "location is off" banner, shown while the recorder is recording
 * or guiding, or a jump is active, and location is off. It also auto-prompts
 * through [rememberLocationEnabler] and offers an "Enable" button.
 *
 * Self-contained: observes recorder/jump state from the container and
 * renders nothing unless one of them is active AND location is off.
 */
@Composable
fun LocationGuard(modifier: Modifier = Modifier) {
    val container = LocalContext.current.appContainer
    val location = container.sensors.locationRepository

    // Remembered so recomposition does not create a new flow and restart collection.
    val enabledFlow = remember(location) { location.locationEnabledFlow() }
    // Seeded with the current value so the banner does not show the wrong state before the flow's
    // first emission.
    val locationEnabled by enabledFlow.collectAsState(
        initial = location.isLocationEnabled(),
    )
    val recorderState by container.recorder.state.collectAsState()
    val jumpState by container.jumpSession.state.collectAsState()
    // Any one of these being active counts as live; the banner and auto-prompts need live tracking
    // and location off.
    val trackingLive = recorderState.recording || recorderState.guidance || jumpState.active

    val enableLocation = rememberLocationEnabler()
    // Lets the effects below call the latest enabler without adding it to their keys and
    // restarting them.
    val currentEnableLocation = rememberUpdatedState(enableLocation)

    // Counts returns to the foreground so the resume prompt below re-checks
    // each time.
    val resumeCount = remember { mutableIntStateOf(0) }
    // Time of the last prompt; resume-driven prompts fire at most once per
    // 2 minutes.
    val lastPromptAtMs = remember { mutableLongStateOf(0L) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeCount.intValue++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Auto-prompt on entering the off-while-live state, after a short settle
    // delay; the effect restarts (and so cancels) when either key changes.
    LaunchedEffect(trackingLive, locationEnabled) {
        // If location comes back within the 500 ms delay, the key change cancels this run, and the
        // restarted run returns here without prompting.
        if (!trackingLive || locationEnabled) return@LaunchedEffect
        delay(500)
        // Stamped before prompting so a resume soon after is throttled. For example, after a
        // prompt at time t, a resume at t+90 s does nothing and one at t+121 s prompts again.
        lastPromptAtMs.longValue = System.currentTimeMillis()
        // The empty action means this only asks for location; nothing runs afterwards.
        currentEnableLocation.value {}
    }
    // Keyed only on the resume count, so this reads the tracking and location values from the
    // composition in which it starts. A change to those values does not restart it.
    LaunchedEffect(resumeCount.intValue) {
        // Foreground return: prompt again, throttled, after the same settle
        // delay as above.
        if (trackingLive && !locationEnabled &&
            System.currentTimeMillis() - lastPromptAtMs.longValue > 2 * 60 * 1000L
        ) {
            delay(500)
            lastPromptAtMs.longValue = System.currentTimeMillis()
            currentEnableLocation.value {}
        }
    }

    AnimatedVisibility(
        visible = trackingLive && !locationEnabled,
        modifier = modifier,
        enter = expandVertically(),
        exit = shrinkVertically(),
    ) {
        Surface(
            color = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
            shape = RoundedCornerShape(16.dp),
            shadowElevation = 4.dp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.LocationOff,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
                Spacer(Modifier.width(10.dp))
                // A jump takes precedence in the message even while the recorder is also active.
                Text(
                    text = if (jumpState.active) {
                        "Location is off — your jump isn't being tracked"
                    } else {
                        "Location is off — your track isn't recording"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // A manual tap always prompts and is not throttled; it only moves the throttle
                // window forward.
                FilledTonalButton(
                    onClick = {
                        // Record the prompt time so resume prompts stay
                        // throttled, then prompt.
                        lastPromptAtMs.longValue = System.currentTimeMillis()
                        enableLocation {}
                    },
                ) { Text("Enable") }
            }
        }
    }
}
