package com.peldafen.sora.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.AltitudeUnit
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.PressureCalculations
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.sensors.HeadingProvider
import com.peldafen.sora.core.sensors.PositionData
import com.peldafen.sora.core.sensors.StepTracker
import com.peldafen.sora.ui.places.NameDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the sensors card on the map: barometer, compass and step readings
// and the altitude calibration controls.
@Composable
fun ColumnScope.sensorsBoardSection(
    container: AppContainer,
    prefs: UnitPrefs,
    provider: HeadingProvider,
    tracker: StepTracker,
    pressure: State<Float>,
    baroOffsetState: State<Double?>,
    data: PositionData?,
    scope: CoroutineScope,
    calibrationMessage: MutableState<String?>,
    calibrateDialogOpen: MutableState<Boolean>,
    accuracy: State<Int>,
) {
    if (container.sensors.hasPressureSensor()) {
        val hpa = pressureValue(pressure)
        // A pressure of zero or below counts as no reading yet, so no altitude is derived.
        val pressureAlt = if (hpa > 0f) PressureCalculations.isaAltitudeMeters(hpa.toDouble()) else null
        Text(
            "Barometer: " + if (hpa > 0f) "%.1f hPa".format(hpa) else "starting…",
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            listOfNotNull(
                pressureAlt?.let { "Pressure altitude ${Units.altitudeFromMeters(it, prefs)}" },
                if (pressureAlt != null && baroOffsetValue(baroOffsetState) != null)
                    "calibrated ${Units.altitudeFromMeters(pressureAlt + baroOffsetValue(baroOffsetState)!!, prefs)}"
                else "auto-calibrated while recording",
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val readout = pressureAlt
            // The offset is GPS MSL altitude minus barometric altitude. The button is enabled only
            // with a readout and a fix, so the non-null assertions in onClick hold.
            OutlinedButton(
                enabled = readout != null && data != null && data.hasFix,
                onClick = {
                    container.baroOffset.value = data!!.altitudeMslMeters - readout!!
                    setCalibrationMessage(calibrationMessage, "Calibrated to GPS")
                },
            ) { Text("Calibrate to GPS") }
            OutlinedButton(
                enabled = readout != null && data != null && data.hasFix,
                onClick = {
                    val here = GeoPoint(data!!.latitude, data.longitude)
                    scope.launch {
                        // The position is captured before launching, so the coroutine uses the fix
                        // from click time even if data changes.
                        calibrateAgainstGps(container, readout!!, here, calibrationMessage)
                    }
                },
            ) { Text("Read from map") }
            OutlinedButton(
                enabled = readout != null,
                onClick = { setCalibrateDialogOpen(calibrateDialogOpen, true) },
            ) { Text("Enter altitude") }
            // A null offset means automatic calibration, so "Auto" appears only while a manual
            // offset exists.
            if (baroOffsetValue(baroOffsetState) != null) {
                TextButton(onClick = {
                    container.baroOffset.value = null
                    setCalibrationMessage(calibrationMessage, "Automatic calibration")
                }) { Text("Auto") }
            }
        }
        // The dialog needs pressureAlt for the offset. If the reading drops, the dialog disappears
        // but its open flag stays true, so it reappears later.
        if (isCalibrateDialogOpen(calibrateDialogOpen) && pressureAlt != null) {
            val unitLabel = if (prefs.altitude == AltitudeUnit.FEET) "ft" else "m"
            NameDialog(
                title = "Altitude here ($unitLabel MSL)",
                initialName = "",
                fieldLabel = "Altitude",
                confirmLabel = "Calibrate",
                onDismiss = { setCalibrateDialogOpen(calibrateDialogOpen, false) },
                onConfirm = { typed ->
                    setCalibrateDialogOpen(calibrateDialogOpen, false)
                    val value = typed.replace(",", ".").toDoubleOrNull()
                    if (value == null) {
                        // The dialog is already closed, and bad input leaves the existing offset
                        // untouched.
                        setCalibrationMessage(calibrationMessage, "Not a number")
                    } else {
                        // Feet input is converted to meters before the offset is stored. For
                        // example, 492 ft / 3.28084 ≈ 150 m.
                        val meters = if (prefs.altitude == AltitudeUnit.FEET) value / 3.28084 else value
                        // The offset is stored as typed meters minus pressure altitude, so the
                        // calibrated line shows exactly the typed value. For example, pressure
                        // altitude 120 m and typed 150 m give an offset of +30 m.
                        container.baroOffset.value = meters - pressureAlt
                        setCalibrationMessage(
                            calibrationMessage,
                            "Calibrated to ${Units.altitudeFromMeters(meters, prefs)}",
                        )
                    }
                },
            )
        }
    } else {
        Text(
            "Barometer: none on this phone — heights come from the terrain map and smoothed GPS.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Text(
        "Compass: " + when {
            !provider.available -> "none on this phone"
            accuracyValue(accuracy) >= 3 -> "accuracy high"
            accuracyValue(accuracy) == 2 -> "accuracy medium"
            // Values 0 and 1 read as low, and anything below 0 as still starting.
            accuracyValue(accuracy) >= 0 -> "accuracy low — wave the phone in a figure-8"
            else -> "starting…"
        },
        style = MaterialTheme.typography.bodyMedium,
    )
    // The permission hint appears only when a step sensor exists but access is not granted.
    Text(
        "Steps: ${tracker.source().label}" + if (tracker.hasStepSensor && !tracker.hasPermission())
            " (allow “Physical activity” for the low-power counter)" else "",
        style = MaterialTheme.typography.bodyMedium,
    )
    readCalibrationMessage(calibrationMessage)?.let {
        Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    }
}
