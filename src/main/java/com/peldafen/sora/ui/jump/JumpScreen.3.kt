package com.peldafen.sora.ui.jump

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.DriftCalculator
import com.peldafen.sora.core.calc.GoNoGoEvaluator
import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.calc.UpperWindsCalculator
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.weather.DzConditions
import com.peldafen.sora.ui.components.StatusChip
import com.peldafen.sora.util.rememberBackgroundUnrestricted
import kotlin.math.abs
import kotlin.math.roundToInt

// Location permission result: recheck the sensors once any permission is granted.
private fun onLocationPermissionResult(
    model: JumpViewModel,
    message: MutableState<String?>,
    result: Map<String, Boolean>,
) {
    // Any single grant is enough, including coarse only. Recheck reads the new permission state.
    if (result.values.any { it }) {
        model.recheck()
    } else {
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
    // Only fine or coarse location starts tracking. Any other key in the result is ignored.
    if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    ) {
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
            // The chip shows only the first reason, or empty text when there are none.
            StatusChip(conditions.goNoGo.status, conditions.goNoGo.reasons.firstOrNull().orEmpty())
            // Wind aloft at the exit altitude
            val aloft = conditions.windsAloft(conditions.currentHourIndex(), settings.exitAltitudeFt)
                .rowNear(settings.exitAltitudeFt)
            // Heights are stored in feet, and freefall takes metres, so each is divided by
            // 3.28084. For example, 13000 ft exit gives about 3962 m, and 3000 ft deploy gives
            // about 914 m.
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
                // When the temperature is unknown, the suffix is empty and the line ends at the
                // speed.
                val temperature = aloft.temperatureC?.let { " · ${Units.temperature(it, prefs)}" } ?: ""
                // %03d pads the direction to three digits, so 5° shows as "005°".
                Text(
                    "Winds at exit (${Units.altitudeFromFeet(settings.exitAltitudeFt, prefs)}): " +
                            "${"%03d".format(aloft.directionDeg)}° ${Units.speedFromKnots(aloft.speedKt, prefs)}$temperature"
                )
            }
            val landing = conditions.landing
            if (landing != null) Text("Land toward ${Units.bearing(landing.headingDeg.toDouble())} ${Units.compass(landing.headingDeg)}")
            // Visibility is shown only when the evaluator calls it low. It is NO_GO only below the
            // user's own limit and CAUTION otherwise.
            val visibility = conditions.visibilityKm?.takeIf { GoNoGoEvaluator.lowVisibility(it) }
            if (visibility != null) {
                val status = if (visibility < settings.limits.minVisibilityKm) GoStatus.NO_GO else GoStatus.CAUTION
                CheckLine(status, "Low visibility ${"%.1f".format(visibility)} km (below 5 km)")
            }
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
    // The checks from the barometer down still appear when location permission is missing.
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
                // A fix with no accuracy counts as 99 m, so it shows CAUTION rather than GO. Only
                // 15 m or better is GO.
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
        // The breakdown by constellation is hidden until at least one satellite is in view.
        if (gnss.satellitesInView > 0) {
            Text(
                "GPS ${gnss.gpsCount} · Galileo ${gnss.galileoCount} · GLONASS ${gnss.glonassCount} · " +
                    "BeiDou ${gnss.beidouCount} · avg signal ${gnss.averageSnrDbHz.roundToInt()} dB-Hz",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The altitude line appears only once a height above mean sea level is known.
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
    val pressure = sensors.pressureHpa
    // If the difference is 4.5 hPa, for example 1009.0 against 1013.5, the line shows "5 hPa"
    // because %.0f rounds it. Either value being unknown skips the check.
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
    // A negative percentage means the level is unknown. It shows a dash and still counts as GO.
    CheckLine(
        if (battery >= 0 && battery < 30) GoStatus.CAUTION else GoStatus.GO,
        "Battery ${if (battery >= 0) "$battery%" else "—"}",
    )

    // Background tracking: battery optimisation may pause tracking with the screen off
    val batteryUnrestricted = rememberBackgroundUnrestricted()
    CheckLine(
        if (batteryUnrestricted) GoStatus.GO else GoStatus.CAUTION,
        if (batteryUnrestricted) "Tracks with the screen off and the app in the background"
        else "Battery saver may pause tracking with the screen off",
    )
    // The settings shortcut is offered only while tracking may be paused in the background.
    if (!batteryUnrestricted) {
        TextButton(onClick = {
            context.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }) { Text("Allow background tracking") }
    }
}
