/*
 * Drives the whole jump flow from the view model's live state: a finished jump shows the landed
 * screen, an active one the live screen, and anything else the pre-jump setup. The pre-jump screen
 * reads the drop zone, sensor and conditions flows, asks for permissions once when it appears, and
 * starts tracking only after START JUMP's permission result passes through the location enabler.
 * The live screen ticks a clock every 500 ms, and a shared deadline decides whether the control
 * bar or the lock overlay is on top. The landed screen offers the OK, help, get-back and summary
 * actions, and these end the session through model.finish.
 */
package com.peldafen.sora.ui.jump

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.DriftCalculator
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.GoNoGoEvaluator
import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.core.calc.HazardHit
import com.peldafen.sora.core.calc.ReachResult
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.calc.UpperWindsCalculator
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.links.ExternalLinks
import com.peldafen.sora.core.places.NavTarget
import com.peldafen.sora.core.share.LiveKind
import com.peldafen.sora.core.weather.DzConditions
import com.peldafen.sora.jump.JumpPhase
import com.peldafen.sora.jump.JumpSessionManager
import com.peldafen.sora.jump.JumpSummary
import com.peldafen.sora.jump.LiveJumpState
import com.peldafen.sora.jump.SensorSnapshot
import com.peldafen.sora.ui.components.BigButton
import com.peldafen.sora.ui.components.Formats
import com.peldafen.sora.ui.components.Links
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.components.StatusChip
import com.peldafen.sora.ui.components.rememberLocationEnabler
import com.peldafen.sora.ui.components.statusColor
import com.peldafen.sora.ui.share.LiveShareBar
import com.peldafen.sora.ui.share.LiveShareSwitch
import com.peldafen.sora.ui.theme.LocalStatusColors
import com.peldafen.sora.ui.theme.instrumentNumber
import com.peldafen.sora.util.BackgroundTracking
import com.peldafen.sora.util.rememberBackgroundUnrestricted
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Each label is also its key in the checklist map, so editing a label's text clears its tick for
 * that session. The list order is the display order.
 */
private val gearChecks = listOf(
    "Gear check done (3-rings, reserve pin, handles)",
    "AAD on",
    "Altimeter set to zero",
    "Helmet & audible on",
    "Phone zipped in a secure pocket or mount"
)

/**
 * The three screens share one JumpViewModel. onOpenLogEntry gets the draft jump id from "Review &
 * save jump", and onShareJump gets it from "Done".
 */
@Composable
fun JumpScreen(
    settings: Settings,
    onOpenLogEntry: (Long) -> Unit,
    onSetupDz: () -> Unit,
    onOpenMap: () -> Unit = {},
    onShareJump: (Long) -> Unit = {}
) {
    val context = LocalContext.current
    val appContainer = context.appContainer
    // viewModel() calls the factory only when the owner has no model yet, so the same
    // JumpViewModel and its flows outlive recompositions. The factory returns a JumpViewModel
    // whatever class is asked for.
    val model: JumpViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = JumpViewModel(appContainer) as T
        }
    )
    // Every branch below follows this state, and a new emission recomposes the screen.
    val live: LiveJumpState by model.live.collectAsState()
    // Keep the screen awake while a jump is in progress, and let it sleep normally otherwise.
    val view = LocalView.current
    // Keyed on the boolean itself, the effect runs again only when the jump starts or ends, so the
    // view flag is written once per change rather than on every recomposition.
    LaunchedEffect(live.active && !live.finished) {
        view.keepScreenOn = live.active && !live.finished
    }
    when {
        // finished is tested before active, so a jump that has finished shows the landed screen
        // even while active is still true.
        live.finished -> LandedScreen(live, settings, model, onOpenLogEntry, onOpenMap, onShareJump)
        live.active -> LiveScreen(live, settings, model)
        else -> PreJumpScreen(settings, model, onSetupDz)
    }
}

/** Pre-jump setup: drop zone, sensors, checklist and live location, then START JUMP. */
@Composable
private fun PreJumpScreen(settings: Settings, model: JumpViewModel, onSetupDz: () -> Unit) {
    val context = LocalContext.current
    val activeDz by model.activeDz.collectAsState()
    val sensorCheck by model.sensorCheck.collectAsState()
    val conditions by model.conditions.collectAsState()
    val units = settings.units
    // Remembered inside the pre-jump screen only. When the jump starts, this screen leaves
    // composition, and the ticks start empty the next time it appears.
    val checklist = remember { mutableStateMapOf<String, Boolean>() }
    // One error slot for both permission launchers, shown just above START JUMP. Each new result
    // clears it before it may be set again.
    val error = remember { mutableStateOf<String?>(null) }

    // Used for the automatic prompt and the "Grant location" button. Its result only triggers a
    // sensor recheck and never starts a jump.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        error.value = null
        onLocationPermissionResult(model, error, result)
    }

    // Launched by START JUMP; location has to be enabled before the jump starts.
    val locationEnabler = rememberLocationEnabler()
    // A separate launcher, so that a grant from the START JUMP request, and only from that
    // request, leads on to starting the jump.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        error.value = null
        // Location services have to be on as well as the permission; the jump starts only
        // through the enabler's callback. A refusal stays shown until a later result clears it.
        onStartPermissionResult(locationEnabler, model, context, error, result)
    }

    // Ask for location (and notifications) once, as soon as the screen appears (not when the jump
    // starts).
    var asked by remember { mutableStateOf(false) }
    // Keyed on the permission flag. The asked guard limits this screen to one automatic prompt,
    // even if the flag changes while the screen stays composed.
    LaunchedEffect(sensorCheck.permission) {
        if (!sensorCheck.permission && !asked) {
            asked = true
            // This also asks for notification permission on Android 13 and later.
            requestStartupPermissions(permissionLauncher)
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Pre-jump", style = MaterialTheme.typography.headlineMedium)

        SectionCard("Drop zone") {
            // Shows a setup prompt with no drop zone, the name alone without conditions, or the
            // full weather lines when both are known.
            dropZoneSection(onSetupDz, activeDz, conditions, settings, units)
        }

        // Sensors
        SectionCard("Sensors (live)") {
            // Takes the startup launcher so "Grant location" feeds the recheck path and not the
            // start path.
            permissionSection(permissionLauncher, context, sensorCheck, units, conditions)
        }

        // Safety checklist
        SectionCard("Checklist") {
            // Writes go straight into the remembered map, so the ticks survive recomposition but
            // do not block START JUMP.
            GearChecklist(checklist)
        }

        // Live location sharing
        val signedIn = model.signedIn.collectAsState()
        // Both flows are passed on as State objects, so they are read inside LiveShareSection and
        // only that section recomposes when they change.
        val liveWanted = model.liveWanted.collectAsState()
        SectionCard("Live location") {
            // The switch is only allowed when signed in; signed out, it explains why instead.
            LiveShareSection(model, liveWanted, signedIn)
        }

        // Without a number, HELP after landing falls back to the share sheet (see onLandedHelp).
        if (settings.emergencyPhone.isBlank()) {
            Text(
                "Tip: add an emergency contact in Settings for one-tap HELP after landing.",
                color = LocalStatusColors.current.caution,
            )
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        BigButton(
            "START JUMP",
            {
                // Asks for location again even when it has been granted. If both permissions are
                // already granted, the contract answers at once without a dialog, and the result
                // goes on to onStartPermissionResult.
                requestLocationPermissions(locationLauncher)
            },
            color = MaterialTheme.colorScheme.secondary,
        )
        Text(
            "Start at manifest — or in the aircraft at any height (HALO from 30,000 ft works; " +
                "GPS sets the height). Stop anytime: hold to unlock on the jump screen, or " +
                "use Stop in the notification. Supplemental information only — not an " +
                "altimeter or AAD.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Location permission result: recheck the sensors once fine or coarse location is granted.
private fun onLocationPermissionResult(
    model: JumpViewModel,
    message: MutableState<String?>,
    result: Map<String, Boolean>,
) {
    // Fine or coarse location is enough, including coarse only. Recheck reads the new permission state.
    if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    ) {
        // Only the location keys are checked here, so a refused notification permission in the
        // same result does not block the recheck.
        model.recheck()
    } else {
        // A dismissed dialog gives a map without these keys, and that also lands here because a
        // missing key is not true.
        message.value = "Location permission is needed for GPS and jump tracking."
    }
}

// Starts tracking through startGated once fine or coarse location is granted.
private fun onStartPermissionResult(
    startGated: (() -> Unit) -> Unit,
    model: JumpViewModel,
    context: Context,
    message: MutableState<String?>,
    result: Map<String, Boolean>,
) {
    // Same test as onLocationPermissionResult. Either location grant is enough, and an empty
    // result counts as a refusal.
    if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    ) {
        // model.start runs only inside the callback handed to startGated, so the gate decides
        // whether and when the jump starts. The context is passed through unchanged.
        startGated { model.start(context) }
    } else {
        message.value = "Location permission is needed to track a jump."
    }
}

@Composable
private fun ColumnScope.dropZoneSection(onSelect: () -> Unit, dropZone: DropZoneEntity?, conditions: DzConditions?, settings: Settings, prefs: UnitPrefs,) {
    if (dropZone == null) {
        Text("No drop zone set — heights use where you start (or sea level if you start in the air).")
        TextButton(onClick = onSelect) { Text("Set drop zone") }
    } else {
        Text(dropZone.name, style = MaterialTheme.typography.titleLarge)
        if (conditions != null) {
            // The chip text is the first reason, or empty when the evaluator gave none.
            StatusChip(conditions.goNoGo.status, conditions.goNoGo.reasons.firstOrNull().orEmpty())
            // Wind aloft at the exit altitude
            val aloft = conditions.windsAloft(conditions.currentHourIndex(), settings.exitAltitudeFt)
                .rowNear(settings.exitAltitudeFt)
            // The forecast samples are taken at the same current hour as the winds-aloft row and
            // are tied to the drop zone's elevation in metres.
            val samples = UpperWindsCalculator.samplesAt(conditions.forecast.hourly, conditions.currentHourIndex(), conditions.dz.elevationM,)
            // Freefall drift between aircraft exit and canopy deploy, at this spot's winds
            val drift = DriftCalculator.freefall(
                samples,
                settings.exitAltitudeFt / 3.28084,
                settings.deployFt / 3.28084,
                settings.defaultJumpType.fallRateMps,
            )
            Spacer(Modifier.height(6.dp))
            if (aloft != null) {
                // The temperature suffix appears only when the row has one. Otherwise it is an
                // empty string, so the line just ends after the speed.
                val temperature = aloft.temperatureC?.let { " · ${Units.temperature(it, prefs)}" } ?: ""
                Text(
                    "Winds at exit (${Units.altitudeFromFeet(settings.exitAltitudeFt, prefs)}): " +
                            "${"%03d".format(aloft.directionDeg)}° ${Units.speedFromKnots(aloft.speedKt.toDouble(), prefs)}$temperature"
                )
            }
            val landing = conditions.landing
            if (landing != null) Text("Land toward ${Units.bearing(landing.headingDeg.toDouble())} ${Units.compass(landing.headingDeg.toDouble())}")
            // Visibility is kept only when lowVisibility flags it. The status then depends on the
            // user's limit: with a 3 km minimum, 2.5 km is NO_GO and a flagged 4.0 km is CAUTION.
            val visibility = conditions.visibilityKm?.takeIf { GoNoGoEvaluator.lowVisibility(it) }
            if (visibility != null) {
                val status = if (visibility < settings.limits.minVisibilityKm) GoStatus.NO_GO else GoStatus.CAUTION
                CheckLine(status, "Low visibility ${"%.1f".format(visibility)} km (below 5 km)")
            }
            // Computed from the same samples as above, so the drift matches the current forecast
            // hour.
            Text("Freefall drift ≈ ${Units.distance(drift.distanceM, prefs)} toward ${Units.compass(drift.bearingDeg)}")
        }
    }
}

@Composable
private fun ColumnScope.permissionSection(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    sensors: SensorSnapshot,
    prefs: UnitPrefs,
    conditions: DzConditions?,
) {
    // Without permission there is no GPS detail at all, only a NO_GO line and a button for the
    // startup launcher. The barometer and battery lines below are shown either way.
    if (!sensors.permission) {
        CheckLine(GoStatus.NO_GO, "Location permission needed for GPS")
        TextButton(onClick = {
            launcher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }) { Text("Grant location") }
    } else {
        val gnss = sensors.gnss
        CheckLine(
            when {
                // No fix always gives NO_GO. With a fix, a missing accuracy counts as 99 m, so 12
                // m gives GO while 20 m or an unknown accuracy gives CAUTION.
                !sensors.fix -> GoStatus.NO_GO                               // searching / no signal
                (sensors.accuracyM ?: 99f) <= 15f -> GoStatus.GO             // good fix
                else -> GoStatus.CAUTION                                     // coarse fix
            },
            if (sensors.fix) {
                "GPS fix: ${gnss.satellitesUsedInFix} used / ${gnss.satellitesInView} in view" +
                    (sensors.accuracyM?.let { " · ±${it.roundToInt()} m" } ?: "") +
                    (sensors.verticalAccuracyM?.let { " (vertical ±${it.roundToInt()} m)" } ?: "")
            } else {
                "Searching for GPS… ${gnss.satellitesInView} satellites in view " +
                    "(${sensors.elapsedSec}s) — a clear view of the sky helps"
            }
        )
        // The per-constellation counts and the average signal are hidden until at least one
        // satellite is in view.
        if (gnss.satellitesInView > 0) {
            Text(
                "GPS ${gnss.gpsCount} · Galileo ${gnss.galileoCount} · GLONASS ${gnss.glonassCount} · " +
                    "BeiDou ${gnss.beidouCount} · avg signal ${gnss.averageSnrDbHz.roundToInt()} dB-Hz",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The MSL altitude line appears only once the snapshot has a value.
        sensors.mslM?.let {
            Text("Altitude ${Units.altitudeFromMeters(it, prefs)} MSL", style = MaterialTheme.typography.bodySmall)
        }
    }
    // Phone barometer, or the GPS + terrain fallback when there is none
    CheckLine(
        if (sensors.hasBarometer) GoStatus.GO else GoStatus.CAUTION,
        if (sensors.hasBarometer) "Barometer ${sensors.pressureHpa?.let { "%.1f hPa".format(it) } ?: "starting…"}"
        else "No barometer — GPS + terrain map (smoothed; zeroed where you start)",
    )
    // Flags a phone barometer that disagrees with the forecast surface pressure by more than 4 hPa
    val dzPressure = conditions?.current?.surfacePressureHpa
    // The phone reading is compared with the forecast surface pressure only when both exist. For
    // example, 1013.2 against 1008.0 differs by 5.2 hPa, which is over 4, so a caution reading "5
    // hPa" is shown.
    val pressure = sensors.pressureHpa
    if (pressure != null && dzPressure != null &&
        abs(pressure - dzPressure) > 4.0
    ) {
        CheckLine(
            GoStatus.CAUTION,
            "Phone barometer differs from forecast by " +
                "%.0f hPa — GPS corrects heights in flight".format(abs(pressure - dzPressure)),
        )
    }
    // Phone battery: caution below 30%, unknown shown as a dash
    val battery = sensors.batteryPct
    CheckLine(
        if (battery >= 0 && battery < 30) GoStatus.CAUTION else GoStatus.GO,
        "Battery ${if (battery >= 0) "$battery%" else "—"}",
    )

    // Background tracking: battery optimisation may pause tracking with the screen off
    val batteryUnrestricted = rememberBackgroundUnrestricted()
    // This line depends only on the remembered battery-restriction state, not on the sensor
    // snapshot.
    CheckLine(
        if (batteryUnrestricted) GoStatus.GO else GoStatus.CAUTION,
        if (batteryUnrestricted) "Tracks with the screen off and the app in the background"
        else "Battery saver may pause tracking with the screen off",
    )
    // The button opens the system list of battery optimisation settings. It does not change the
    // setting itself.
    if (!batteryUnrestricted) {
        TextButton(onClick = {
            context.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }) { Text("Allow background tracking") }
    }
}

/* ---------- Cards ---------- */

@Composable
private fun GearChecklist(map: SnapshotStateMap<String, Boolean>) {
    // Each row is at least 48 dp high, so the whole row is an easy touch target.
    gearChecks.forEach { item ->
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A label with no map entry yet counts as unchecked.
            Checkbox(
                checked = map[item] == true,
                onCheckedChange = remember(item) { { v: Boolean -> map[item] = v } }
            )
            Text(item)
        }
    }
}

/** Live-share switch + helper text. */
@Composable
private fun ColumnScope.LiveShareSection(model: JumpViewModel, liveOn: State<Boolean>, liveAllowed: State<Boolean>) {
    // The toggle writes the wanted flag on the model directly. Whether a share actually runs is up
    // to the model.
    LiveShareSwitch(
        on = isLiveShareOn(liveOn),
        allowed = isLiveShareAllowed(liveAllowed),
        onToggle = remember(model) { { on: Boolean -> model.liveWanted.value = on } },
        target = "your jump"
    )
    // The helper text appears only when sharing is both wanted and allowed.
    if (isLiveShareOn(liveOn) && isLiveShareAllowed(liveAllowed)) {
        Text(
            "The link updates every few seconds (later when there's no signal) " +
                "and ends 30 min after landing.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The value is read inside the composable that calls this, so that composable recomposes when the
 * flag changes.
 */
private fun isLiveShareOn(state: State<Boolean>): Boolean = state.value

private fun isLiveShareAllowed(state: State<Boolean>): Boolean = state.value

/* ---------- Permissions ---------- */

fun requestLocationPermissions(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    // Fine and coarse are asked for together, so the user may grant only coarse. Both result
    // handlers accept that.
    launcher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )
}

fun requestUnrestrictedBackground(context: Context) {
    BackgroundTracking.requestUnrestricted(context)
}

/**
 * The list is built at run time so notification permission is added only where it is a runtime
 * permission.
 */
fun requestStartupPermissions(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    val perms = mutableListOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    // POST_NOTIFICATIONS exists as a runtime permission from Android 13 (TIRAMISU) on, so older
    // versions ask for location only.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        perms += Manifest.permission.POST_NOTIFICATIONS
    }
    launcher.launch(perms.toTypedArray())
}

@Composable
private fun CheckLine(status: GoStatus, text: String) {
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // NO_GO and any other status fall through to "Fix".
        val icon = when (status) {
            GoStatus.GO -> "OK"
            GoStatus.CAUTION -> "Check"
            else -> "Fix"
        }
        StatusChip(status, icon)
        Spacer(Modifier.width(8.dp))
        Text(text)
    }
}

// Live jump screen: status strip, share bar, phase view, map and tiles, with either the
// control bar or the lock overlay on top.
@Composable
private fun LiveScreen(state: LiveJumpState, settings: Settings, model: JumpViewModel) {
    // The context is needed for stop and share actions, which go through the model.
    val context = LocalContext.current
    // The controls show until this deadline (epoch ms); 0 hides them behind the lock overlay.
    val controlsUntilMs = remember { mutableStateOf(0L) }
    // Recomposition on the live screen is driven by this clock as well as by live state.
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    // The loop refreshes nowMs every 500 ms. That hides the controls again once their deadline has
    // passed and keeps the tiles' elapsed values current. LaunchedEffect cancels the loop when this
    // screen leaves composition.
    LaunchedEffect(Unit) { while (true) { setNowMs(nowMs, System.currentTimeMillis()); delay(500) } }
    // Read during composition, so each 500 ms tick recomposes the screen and re-tests the controls
    // deadline.
    val tickMs = getNowMs(nowMs)
    // Derived from the tick rather than stored, so the controls hide on the first tick at or after
    // the deadline. That can be up to 500 ms past it.
    val controlsShown = tickMs < getControlsUntilMs(controlsUntilMs)
    // The map is shown by default. The choice is lost when the live screen leaves composition.
    var showMap by remember { mutableStateOf(true) }
    val units = settings.units
    // Eyes-out overrides the phase and decides both the main view and whether the map is shown.
    val eyesOut = JumpSessionManager.isEyesOut(state)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The bottom padding follows the bar: 230 dp when the controls are shown and 140 dp under
        // the lock overlay.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp)
                // Leave room at the bottom so the floating bar doesn't cover the last tiles.
                .padding(bottom = if (controlsShown) 230.dp else 140.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LiveStatusStrip(state)
            // Only a JUMP-kind share gets its share bar with the stop control here.
            val liveShare = model.liveShare.collectAsState()
            // Any other kind of running share is ignored here, so its bar is not shown on the jump
            // screen.
            val jumpShare = liveScreenShareState(liveShare)?.takeIf { it.kind == LiveKind.JUMP }
            if (jumpShare != null) {
                Spacer(Modifier.height(6.dp))
                LiveShareBar(
                    share = jumpShare,
                    onStart = remember(model, context) {
                        { onShareLiveLink(model, context) }
                    },
                    onStop = model::stopLive,
                )
            }
            Spacer(Modifier.height(6.dp))

            // Branch order sets priority: eyes-out first, then canopy, then freefall. Every other
            // phase, including GROUND, shows the climb view.
            when {
                eyesOut -> EyesOut(state, units)
                state.phase == com.peldafen.sora.jump.JumpPhase.CANOPY -> CanopyNav(state, settings)
                state.phase == com.peldafen.sora.jump.JumpPhase.FREEFALL -> Freefall(state, settings)
                else -> ClimbView(state, settings)
            }
            Spacer(Modifier.height(10.dp))
            // The map is hidden in freefall, in eyes-out and when toggled off, and the tiles
            // follow straight after.
            if (showMap && state.phase != com.peldafen.sora.jump.JumpPhase.FREEFALL && !eyesOut) {
                LiveMap(state, settings, modifier = Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(16.dp)))
                Spacer(Modifier.height(10.dp))
            }
            // The tiles get the tick time, so elapsed values advance twice a second even with no
            // new live state.
            InfoGrid(liveTiles(state, units, tickMs))
        }

        if (controlsShown) {
            // The control bar floats at the bottom, over the content. Lock hides it at once
            // instead of waiting for the deadline.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                // Stop, landed and lock set the deadline to 0, so the lock overlay returns on the
                // next recomposition. Canopy and the map toggle push the deadline 20 s ahead
                // instead.
                LiveControlBar(
                    live = state,
                    onStop = { onStop(model, context, controlsUntilMs) },
                    onCanopy = { onForceCanopy(model, controlsUntilMs) },
                    onLanded = { onForceLanded(model, controlsUntilMs) },
                    onLock = { onHideControls(controlsUntilMs) },
                    mapShown = showMap,
                    onToggleMap = { onScreenTouched(controlsUntilMs); showMap = !showMap },
                )
            }
        } else {
            // Holding the ring shows the controls for 20 s from the unlock.
            JumpLockOverlay(onUnlock = { onScreenTouched(controlsUntilMs) })
        }
    }
}

// Accessors for the live screen's state holders.
private fun getControlsUntilMs(state: MutableState<Long>): Long = state.value

private fun setControlsUntilMs(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun getNowMs(state: MutableState<Long>): Long = state.value

private fun setNowMs(state: MutableState<Long>, value: Long) {
    state.value = value
}

// Keeps the controls visible for another 20 seconds.
private fun touchControls(controlsUntilMs: MutableState<Long>) {
    // The deadline is the wall clock plus 20,000 ms. A touch at time t keeps the bar up until the
    // first tick at or after t + 20 s.
    setControlsUntilMs(controlsUntilMs, System.currentTimeMillis() + 20000L)
}

private fun getShowDebug(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDebug(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onStop(model: JumpViewModel, ctx: Context, controlsUntilMs: MutableState<Long>) {
    // The model is stopped first, and then the controls are hidden.
    model.stop(ctx)
    setControlsUntilMs(controlsUntilMs, 0L)
}

private fun onForceCanopy(model: JumpViewModel, controlsUntilMs: MutableState<Long>) {
    // Extending the deadline keeps the bar available right after switching to canopy.
    touchControls(controlsUntilMs)
    model.forcePhase(JumpPhase.CANOPY)
}

private fun onForceLanded(model: JumpViewModel, controlsUntilMs: MutableState<Long>) {
    // The controls are hidden before the phase change. A landed phase usually sets live.finished,
    // and then JumpScreen swaps to the landed screen.
    setControlsUntilMs(controlsUntilMs, 0L)
    model.forcePhase(JumpPhase.LANDED)
}

private fun onHideControls(controlsUntilMs: MutableState<Long>) {
    setControlsUntilMs(controlsUntilMs, 0L)
}

private fun onToggleDebug(controlsUntilMs: MutableState<Long>, debug: MutableState<Boolean>) {
    touchControls(controlsUntilMs)
    setShowDebug(debug, !getShowDebug(debug))
}

private fun onScreenTouched(controlsUntilMs: MutableState<Long>) {
    touchControls(controlsUntilMs)
}

@Composable
private fun ClimbView(s: LiveJumpState, settings: Settings) {
    // ClimbView shows the fused height with a label that depends on whether a ground reference
    // exists.
    val u = settings.units
    Text(
        text = if (s.groundIsMsl) "Altitude MSL (no ground reference)" else "Altitude above ground",
        color = Color.Gray,
    )
    Text(
        text = Units.altitudeNumber(s.aglM, u),
        color = Color.White,
        style = instrumentNumber,
    )
    Text(u.altitude.label, color = Color.Gray, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(4.dp))
    // The message for GROUND differs from the one for every other phase shown here (climbing).
    Text(
        if (s.phase == JumpPhase.GROUND) "Waiting for climb — put the phone away. Exit is detected automatically."
        else "Climbing. Secure your phone; Sora will detect your exit.",
        color = Color.LightGray, textAlign = TextAlign.Center,
    )
    Text(
        "Height: barometer + GPS fused", color = Color.Gray, style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun Freefall(s: LiveJumpState, settings: Settings) {
    val u = settings.units
    // The height is converted to feet to compare it with the feet-based settings. With a breakoff
    // of 4,500 and a deploy of 3,500, 5,000 ft is GO with no call, 4,000 ft shows BREAK OFF and
    // 3,000 ft shows PULL. Both tests are strictly greater than, so exactly 4,500 ft already shows
    // BREAK OFF.
    val agl = s.aglM * 3.28084
    val colors = LocalStatusColors.current
    val (color, call) = when {
        agl > settings.breakoffFt -> colors.go to ""
        agl > settings.deployFt -> colors.caution to "BREAK OFF"
        else -> colors.noGo to "PULL"
    }
    Spacer(Modifier.height(24.dp))
    Text(
        Units.altitudeNumber(s.aglM, u), color = color,
        style = instrumentNumber.copy(fontSize = 120.sp, lineHeight = 124.sp),
    )
    Text(u.altitude.label, color = Color.Gray, style = MaterialTheme.typography.titleLarge)
    if (call.isNotEmpty()) {
        Text(
            call, color = color, fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.displayMedium,
        )
    }
    Spacer(Modifier.height(16.dp))
    // The vertical speed is shown as a rounded magnitude, without its sign.
    Text(
        "${abs(s.verticalSpeedMps).roundToInt()} m/s",
        color = Color.White, style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        "Supplemental only — use your altimeter",
        color = Color.Gray, style = MaterialTheme.typography.bodySmall,
    )
}

// Canopy navigation panel: bearing arrow, distance, altitude and landing heading.
@Composable
private fun CanopyNav(state: LiveJumpState, settings: Settings) {
    // CanopyNav prefers the navigation fields and falls back to the target fields.
    val u = settings.units

    // Bearing to show: nav bearing when set, else target bearing.
    val navBearing = state.navBearingDeg ?: state.targetBearingDeg
    // Direction arrow: relative to ground track when a track is known, else absolute (north-up).
    val track = state.trackDeg
    // Kotlin's % keeps the sign of the dividend, so 360 is added and % applied again to bring the
    // result into 0..360. For bearing 10 and track 350, (10 - 350) % 360 is -340, adding 360 gives
    // 20, and % 360 leaves 20, a 20° right turn.
    val arrowRotation: Double? = navBearing?.let {
        if (track != null) ((it - track) % 360 + 360) % 360 else it
    }
    val relative = track != null

    // Hazard and reach banners first.
    state.hazard?.let { HazardBanner(it, u) }
    // The hazard banner goes first, then the reach banner, so a hazard is always at the top.
    state.reach?.let { ReachBanner(it, state.alternateName, u) }

    Spacer(Modifier.height(6.dp))
    Text(
        state.navLabel + if (relative) " (relative to your track)" else " (north up)",
        color = Color.Gray
    )
    Spacer(Modifier.height(6.dp))

    if (arrowRotation != null) {
        BigArrow(
            rotationDeg = arrowRotation.toFloat(),
            color = MaterialTheme.colorScheme.secondary,
            modifier = Modifier.size(190.dp)
        )
        // Map 0..360 to a signed turn: positive is right, negative is left.
        val turn = if (arrowRotation > 180) arrowRotation - 360 else arrowRotation
        // Without a track only the absolute bearing is shown. With one, turns of under 15° either
        // way read AHEAD, and a rotation of 300 becomes -60, which reads "TURN 60° LEFT".
        val instruction = if (!relative) {
            "Bearing ${Units.bearing(navBearing)}"
        } else {
            when {
                abs(turn) < 15 -> "AHEAD"
                turn > 0 -> "TURN ${turn.roundToInt()}° RIGHT"
                else -> "TURN ${(-turn).roundToInt()}° LEFT"
            }
        }
        Text(
            instruction,
            style = MaterialTheme.typography.headlineSmall,
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    } else {
        Text("No target set — showing height only", color = Color.LightGray)
    }

    Spacer(Modifier.height(12.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The navigation distance is used when present, otherwise the target distance. Either
            // may be null, and formatting is left to Units.distance.
            val d = state.navDistanceM ?: state.targetDistanceM
            Text(Units.distance(d, u), style = MaterialTheme.typography.displaySmall, color = Color.White)
            // Only the label text before " (" is kept, in lower case, so "Landing area (DZ)" reads
            // "to landing area". A label without " (" is used whole.
            Text("to ${state.navLabel.substringBefore(" (").lowercase()}", color = Color.Gray)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                Units.altitudeFromMeters(state.heightAboveGroundM, u),
                style = MaterialTheme.typography.displaySmall, color = Color.White
            )
            // The tag tells whether the height is measured against the terrain at this spot or
            // against the ground reference.
            val tag = if (state.terrainAglM != null) "above ground here" else "AGL"
            Text("$tag · ↓${"%.1f".format(abs(state.verticalSpeedMps))} m/s", color = Color.Gray)
        }
    }

    // The landing heading line appears only when the live state has one.
    state.landingHeadingDeg?.let { h ->
        Spacer(Modifier.height(10.dp))
        Text(
            "Land toward ${Units.bearing(h.toDouble())} ${Units.compass(h.toDouble())}",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.secondary
        )
    }

}

@Composable
private fun ReachBanner(result: ReachResult, safeName: String?, prefs: UnitPrefs) {
    val color = result.status.statusColor()
    // The margin is shown as an absolute value with a plus sign, so a negative margin on a CAUTION
    // result is also shown as positive.
    val margin = Units.altitudeFromMeters(kotlin.math.abs(result.marginM), prefs)
    // NO_GO and any other status fall to the last branch, which names the alternate field when one
    // is known.
    val text = when (result.status) {
        GoStatus.GO -> "✓ REACHABLE  +$margin"
        GoStatus.CAUTION -> "! TIGHT  +$margin"
        else -> if (safeName != null) "✕ CAN'T REACH — go to $safeName" else "✕ CAN'T REACH — pick a safe field"
    }
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        color = Color.White,
        fontWeight = FontWeight.Black,
        style = MaterialTheme.typography.titleLarge,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun HazardBanner(hit: HazardHit, prefs: UnitPrefs) {
    // The hazard shape's label is shown in upper case, followed by its distance, on a full-width
    // NO_GO background.
    Text(
        "⚠ ${hit.shape.label.uppercase()} ${Units.distance(hit.distanceM, prefs)}",
        Modifier
            .fillMaxWidth()
            .background(LocalStatusColors.current.noGo, RoundedCornerShape(14.dp))
            .padding(12.dp),
        color = Color.White,
        fontWeight = FontWeight.Black,
        style = MaterialTheme.typography.headlineSmall,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun EyesOut(state: LiveJumpState, prefs: UnitPrefs) {
    // Only the hazard banner, the heading arrow and the height remain here, so the screen stays
    // simple during eyes-out.
    state.hazard?.let { HazardBanner(it, prefs) }
    Spacer(Modifier.height(8.dp))
    Text("EYES OUT", color = Color.White, style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(16.dp))
    // Arrow: angle toward the landing area relative to our ground track.
    state.landingHeadingDeg?.let { target ->
        val rotation = state.trackDeg?.let { track -> ((target - track) % 360 + 360) % 360 }
            ?: target.toDouble()
        // compass landing-heading arrow
        BigArrow(rotation.toFloat(), LocalStatusColors.current.go, Modifier.size(240.dp))
        // The text gives the absolute bearing even when the arrow above is turned relative to the
        // track.
        Text("Final toward " + Units.bearing(target.toDouble()), color = Color.White, style = MaterialTheme.typography.headlineSmall)
    }
    Spacer(Modifier.height(8.dp))
    Text(Units.altitudeFromMeters(state.heightAboveGroundM, prefs), color = Color.Gray, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun BigArrow(rotationDeg: Float, color: Color, modifier: Modifier) {
    // The arrow points straight up at 0°. rotate turns it clockwise about the centre, so the
    // rotation equals the compass angle for north-up views or the turn angle for track-relative
    // ones.
    Canvas(modifier) {
        val c = center
        rotate(rotationDeg, c) {
            val w = size.width
            val h = size.height
            // Coordinates are fractions of the canvas: the tip is at 5% height, the head spans
            // 15–85% of the width down to mid-height, and the shaft spans 38–62% of the width down
            // to 95%.
            val path = Path().apply {
                moveTo(w / 2, h * 0.05f)
                lineTo(w * 0.85f, h * 0.5f)
                lineTo(w * 0.62f, h * 0.5f)
                lineTo(w * 0.62f, h * 0.95f)
                lineTo(w * 0.38f, h * 0.95f)
                lineTo(w * 0.38f, h * 0.5f)
                lineTo(w * 0.15f, h * 0.5f)
                close()
            }
            drawPath(path, color)
            // The faint ring is drawn inside the rotated block, but as a circle about the centre
            // it looks the same at any angle.
            drawCircle(Color.White.copy(alpha = 0.15f), radius = w / 2, center = Offset(w / 2, h / 2), style = Stroke(4f))
        }
    }
}

// Landed screen: the outcome of a jump, the live share bar and the action buttons.
@Composable
private fun LandedScreen(
    state: LiveJumpState, settings: Settings, model: JumpViewModel,
    onOpenLogEntry: (Long) -> Unit, onOpenMap: () -> Unit, onShareJump: (Long) -> Unit,
) {
    val context = LocalContext.current
    val activeDz = model.activeDz.collectAsState()
    val showOk = remember { mutableStateOf(false) }
    val prefs = settings.units
    val pos = state.position
    val liveShare = model.liveShare.collectAsState()
    val jumpShare = landedShareState(liveShare)?.takeIf { it.kind == LiveKind.JUMP }
    val liveUrl = jumpShare?.url
    // One text for both HELP and sharing: a map link when a position exists, plus the live link
    // while a jump share is running. With no position and no share it is just "My location is
    // unavailable."
    val coordsText = (if (pos == null) "My location is unavailable."
    else "My location: " + ExternalLinks.mapsPoint(pos.lat, pos.lon)) +
        (liveUrl?.let { " Follow me live: $it" } ?: "")

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The current time is used when there is no summary or landing time.
        Text("LANDED · ${Formats.time(state.summary?.landingTimeMillis ?: System.currentTimeMillis())}",
            style = MaterialTheme.typography.headlineMedium)

        // A session with no jump detected gets only the not-logged card, with no HELP, share or
        // summary sections.
        if (state.noJumpDetected) {
            SectionCard(title = "No jump detected") { landedNotLoggedSection(model) }
        } else {
            // Primary "are you OK" actions.
            if (!landedFlag(showOk)) {
                Text("Are you OK?", style = MaterialTheme.typography.titleLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // This button only flips the flag and does not touch the model.
                    Button(
                        onClick = { onLandedDismiss(showOk) },
                        modifier = Modifier.weight(1f).heightIn(min = 80.dp),
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = LocalStatusColors.current.go),
                        content = ComposableSingletonsJumpScreen.imOkButton,
                    )
                    // The text is captured at this composition, so it holds the position and link
                    // shown on screen when HELP was tapped.
                    Button(
                        onClick = { onLandedHelp(coordsText, settings, context) },
                        modifier = Modifier.weight(1f).heightIn(min = 80.dp),
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = LocalStatusColors.current.noGo),
                        content = ComposableSingletonsJumpScreen.helpButton,
                    )
                }
                OutlinedButton(
                    onClick = { onCallEmergency(context) },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsJumpScreen.callEmergencyButton,
                )
            }

            // Live-share controls, shown only while a jump share is running.
            if (jumpShare != null) {
                LiveShareBar(share = jumpShare, onStart = { onShareLiveLink(model, context) }, onStop = model::stopLive)
            }

            // This caution card appears only when the live state marks an off-field landing.
            if (state.offLanding) {
                Card(
                    colors = CardDefaults.cardColors(containerColor = LocalStatusColors.current.caution.copy(alpha = 0.18f)),
                    content = ComposableSingletonsJumpScreen.offFieldLandingCard,
                )
            }

            SectionCard(title = "Get back") {
                // The current position and the drop zone's target give the distance and direction
                // back.
                landedDzSection(pos, prefs, context, activeDz, onOpenMap, coordsText)
            }

            state.summary?.let { s ->
                SectionCard(title = "This jump" ) {
                    // The "Done" path sends its id through a null guard to onShareJump, so a null
                    // id does nothing.
                    jumpSummarySection(s, prefs, state, model, onOpenLogEntry) { id -> id?.let(onShareJump) }
                }
            }
        }
    }
}

private fun landedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setLandedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun ColumnScope.landedNotLoggedSection(model: JumpViewModel) {
    // This card's only action leaves the landed screen through the model.
    Text("Looks like you rode the plane down, or tracking started too late. Nothing was logged.")
    Spacer(Modifier.height(8.dp))
    val finish = remember(model) { LandedScreenFinishRef1(model) }
    Button(onClick = { finish() }) { Text("Back to Jump") }
}

/**
 * The flag is set once and never reset here.
 */
private fun onLandedDismiss(showLanded: MutableState<Boolean>) {
    showLanded.value = true
}

// Texts the emergency contact if one is set, otherwise opens the share sheet.
private fun onLandedHelp(shareText: String, settings: Settings, ctx: Context) {
    val message = "Sora: I need help after landing. $shareText"
    // A non-blank emergency number gets an SMS with the prefixed message. Otherwise the same text
    // goes to the system share sheet.
    if (settings.emergencyPhone.isNotBlank()) {
        Links.sms(ctx, settings.emergencyPhone, message)
    } else {
        Links.share(ctx, message)
    }
}

private fun onCallEmergency(ctx: Context) {
    // Dials a fixed number, not the saved emergency contact.
    Links.dial(ctx, "112")
}

private fun onShareLiveLink(model: JumpViewModel, ctx: Context) {
    model.shareLiveLink(ctx)
}

@Composable
private fun ColumnScope.landedDzSection(
    dz: GeoPoint?,
    units: UnitPrefs,
    ctx: Context,
    dropZone: State<DropZoneEntity?>,
    onNavigateToWalkMap: () -> Unit,
    shareText: String,
) {
    // Navigation rows appear only when the drop zone has a target. Distance and bearing stay null
    // while the jumper's position is unknown.
    val target = dropZone.value?.target
    if (target != null) {
        val distance = dz?.let { GeoMath.distanceM(it, target) }
        val bearing = dz?.let { GeoMath.bearingDeg(it, target) }
        Text(
            "DZ is ${Units.distance(distance, units)} ${bearing?.let { Units.compass(it) }.orEmpty()}",
            style = MaterialTheme.typography.titleMedium,
        )
        BigButton(
            "🧭 Guide me to the DZ",
            onClick = {
                // Show the pin on the world map, then switch there.
                ctx.appContainer.mapBus.target.value =
                    NavTarget(dropZone.value?.name?.takeIf { it.isNotBlank() } ?: "Drop zone", target)
                onNavigateToWalkMap()
            },
        )
        OutlinedButton(
            onClick = {
                Links.walkTo(
                    ctx,
                    target.lat,
                    target.lon,
                    dropZone.value?.name ?: "Drop zone",
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("🚶 Walk there (Google Maps)") }
    }
    // Shown even without a drop zone, and it uses the same location text as HELP.
    OutlinedButton(onClick = { Links.share(ctx, "Sora: I've landed. $shareText") }, modifier = Modifier.fillMaxWidth()) {
        Text("📋 Share my jump")
    }
    // A null or blank phone gives null, which hides the call button.
    val dzPhone = dropZone.value?.phone.orEmpty().takeIf { it.isNotBlank() }
    if (dzPhone != null) {
        OutlinedButton(onClick = { Links.dial(ctx, dzPhone) }, modifier = Modifier.fillMaxWidth()) {
            Text("📞 Call DZ ($dzPhone)")
        }
    }
}

@Composable
private fun ColumnScope.jumpSummarySection(
    summary: JumpSummary,
    units: UnitPrefs,
    status: LiveJumpState,
    model: JumpViewModel,
    onOpenJump: (Long) -> Unit,
    onCloseJump: (Long?) -> Unit,
) {
    // The exit and opening heights, and the freefall and canopy times, come straight from the
    // summary.
    Text("Exit ${Units.altitudeFromMeters(summary.exitAglM, units)} · Opening ${Units.altitudeFromMeters(summary.deployAglM, units)}")
    Text("Freefall ${Units.duration(summary.freefallSeconds)} · Canopy ${Units.duration(summary.canopySeconds)}")
    Spacer(Modifier.height(8.dp))
    // The save and Done buttons need a draft id. Both call model.finish before handing the id on,
    // so the session ends before the next screen opens.
    status.draftJumpId?.let { id ->
        BigButton("Review & save jump", onClick = {
            model.finish()
            onOpenJump(id)
        })
        OutlinedButton(onClick = {
            model.finish()
            onCloseJump(id)
        }, modifier = Modifier.fillMaxWidth()) { Text("Done") }
    }
    // Close is always shown, even without a draft, and it calls the object remembered for this
    // model.
    val close = remember(model) { LandedScreenFinishRef2(model) }
    TextButton(onClick = { close() }) { Text("Close") }
}

// ── state readers and writers ─────

private fun liveJumpState(status: State<LiveJumpState>): LiveJumpState = status.value

private fun preJumpDropZone(dropZone: State<DropZoneEntity?>): DropZoneEntity? = dropZone.value

private fun sensorSnapshotOf(sensorSnapshot: State<SensorSnapshot?>): SensorSnapshot? = sensorSnapshot.value

private fun dzConditionsOf(dzConditions: State<DzConditions?>): DzConditions? = dzConditions.value

private fun setPreJumpText(state: MutableState<String>, value: String) { state.value = value }

private fun preJumpPremium(isPremium: State<Boolean>): Boolean = isPremium.value

private fun preJumpBusy(busy: State<Boolean>): Boolean = busy.value
