/*
 * A four-step onboarding flow in Compose: it asks for safety consent, then unit and licence
 * choices, then canopy size and jump weight with a live wing-loading readout, and finally a home
 * drop zone taken from the device location. The step index and the form values are held in
 * saveable state, so they survive activity recreation. Nothing is persisted until finish writes
 * all of them into settings in a single update. The last step either requests location, creates a
 * drop zone and then finishes, or skips straight to finish without one.
 */
package com.peldafen.sora.ui.onboarding

import android.Manifest
import android.annotation.SuppressLint
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.peldafen.sora.R
import com.peldafen.sora.core.calc.AltitudeUnit
import com.peldafen.sora.core.calc.DistanceUnit
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.LicenceLevel
import com.peldafen.sora.core.calc.PersonalLimits
import com.peldafen.sora.core.calc.SpeedUnit
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.WingLoading
import com.peldafen.sora.ui.components.BigButton
import com.peldafen.sora.work.WorkScheduler
import com.peldafen.sora.appContainer
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlin.text.substringBefore
import kotlin.text.toDoubleOrNull
import kotlin.text.toIntOrNull

/**
 * Save and restore rely on fixed list positions (0 altitude, 1 distance, 2 speed), so the two
 * lambdas must stay in the same order. Restore starts from a default UnitPrefs, so any other field
 * of UnitPrefs comes back at its default value rather than as it was saved.
 */
private val unitPrefsSaver = listSaver<UnitPrefs, Any>(
    save = { listOf(it.altitude, it.distance, it.speed) },
    restore = {
        UnitPrefs().copy(
            altitude = it[0] as AltitudeUnit,
            distance = it[1] as DistanceUnit,
            speed = it[2] as SpeedUnit
        )
    }
)

/**
 * The lint suppression covers the fused-location calls, which run only inside the permission
 * callback and only after it reports at least one granted permission.
 */
@SuppressLint("MissingPermission")
@Composable
fun OnboardingScreen() {
    val ctx = LocalContext.current
    val c = ctx.appContainer
    val scope = rememberCoroutineScope()
    // Holds values 0 to 3. The when below treats anything other than 0, 1 or 2 as the drop-zone
    // step, and the progress bar derives its fill from this value.
    var step by rememberSaveable { mutableIntStateOf(0) }

    // Data gathered along the way; saved at the end.
    var ack by rememberSaveable { mutableStateOf(false) }
    // Saved through unitPrefsSaver, so the unit choices survive activity recreation.
    var units by rememberSaveable(stateSaver = unitPrefsSaver) { mutableStateOf(UnitPrefs()) }
    var licence by rememberSaveable { mutableStateOf(LicenceLevel.A) }
    // Canopy size and weight are kept as raw text so that partial input stays editable. They are
    // parsed only for the wing-loading readout and in finish, each with its own fallback.
    var canopy by rememberSaveable { mutableStateOf("190") }
    var wt by rememberSaveable { mutableStateOf("85") }
    var dzName by rememberSaveable { mutableStateOf("") }
    // These two use plain remember rather than rememberSaveable, so the spinner and any location
    // error reset after activity recreation.
    var busy by remember { mutableStateOf(false) }
    var locError by remember { mutableStateOf<String?>(null) }

    // Writes every onboarding choice in one settings update, launched in the composable's scope.
    // The limits are derived from the licence rather than entered by the user. A field that does
    // not parse falls back to its default: an empty canopy gives 190, and a weight such as "7.5.0"
    // gives 85.0.
    fun finish(createdDz: Boolean) {
        scope.launch {
            c.settings.update { s ->
                s.copy(
                    onboardingDone = true,
                    disclaimerAccepted = true,
                    units = units,
                    licence = licence,
                    limits = PersonalLimits.suggestedFor(licence),
                    canopySqft = canopy.toIntOrNull() ?: 190,
                    exitWeightKg = wt.toDoubleOrNull() ?: 85.0
                )
            }
            // Only a newly created drop zone triggers an immediate background refresh; skipping
            // does not.
            if (createdDz) WorkScheduler.refreshNow(ctx)
        }
    }

    // The launcher sits at the top level of the composable rather than inside the step 3 branch,
    // so it is created on every composition regardless of step. The callback receives one grant
    // flag per requested permission.
    val locationPermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.any { it }) {
            // Create a DZ at the user's current location.
            busy = true
            // Clears any earlier error so that a retry starts with a clean message area.
            locError = null
            scope.launch {
                try {
                    // getCurrentLocation is given a null cancellation token and can yield null. In
                    // that case the last known location is tried, which can also be null.
                    val lm = LocationServices.getFusedLocationProviderClient(ctx)
                    val cur = lm.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
                        ?: lm.lastLocation.await()
                    if (cur != null) {
                        // A blank or whitespace-only name is replaced with "Home DZ". Finish runs
                        // only after create returns, so settings are not marked done if create
                        // throws.
                        c.dropZones.create(
                            dzName.ifBlank { "Home DZ" },
                            GeoPoint(cur.latitude, cur.longitude)
                        )
                        finish(createdDz = true)
                    } else {
                        // Shown when both the fresh fix and the last known location are null.
                        locError = "Couldn't get a GPS fix. Go outside or set your DZ later on the map."
                    }
                } catch (e: Exception) {
                    // Any exception from the location client or from create ends up here with the
                    // same message. The finally block clears busy on the success, null and failure
                    // paths alike.
                    locError = "Location unavailable. You can set your DZ later on the map."
                } finally { busy = false }
            }
        } else {
            // Reached only when every requested permission was denied.
            locError = "Without location, set your DZ by long-pressing the map."
        }
    }

    // Vertical scrolling lets the longest step fit on small screens, and safeDrawingPadding keeps
    // content clear of the system bars.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The fill grows by a quarter per step, so step 0 shows 0.25 and step 3 shows 1.0.
        LinearProgressIndicator(progress = { (step + 1) / 4f }, modifier = Modifier.fillMaxWidth())

        when (step) {
            // ---- 0: welcome + consent ----
            0 -> {
                Image(
                    painterResource(R.drawable.sora_logo), "Sora logo",
                    modifier = Modifier.size(132.dp)
                )
                Text("Welcome to Sora", style = MaterialTheme.typography.headlineMedium)
                Text(
                    "Know the conditions, track the jump, log it in one tap — and find your way back to the ground.",
                    style = MaterialTheme.typography.bodyLarge
                )
                Text("Safety first", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Sora gives supplemental information only. It is NOT an altimeter, audible, AAD or a substitute " +
                        "for training, your instructors or your drop zone's rules. Phone sensors can be wrong or fail. " +
                        "Weather and upper winds are model forecasts, not observations or official briefings. Follow your " +
                        "DZ's rules about phones in freefall. You are responsible for your own safety.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = ack, onCheckedChange = { ack = it })
                    Text("I understand Sora is not an altimeter, AAD or substitute for training.")
                }
                // Continue stays disabled until the box is ticked, which is what allows finish to
                // set disclaimerAccepted unconditionally.
                BigButton("Continue", onClick = { step = 1 }, enabled = ack)
            }

            // ---- 1: units + licence ----
            1 -> {
                Text("Units & licence", style = MaterialTheme.typography.headlineSmall)
                Text("Altitude")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AltitudeUnit.entries.forEach { u ->
                        FilterChip(
                            selected = units.altitude == u,
                            onClick = { units = units.copy(altitude = u) },
                            label = { Text(u.label) }
                        )
                    }
                }
                Text("Distance on the ground")
                // Only this row scrolls horizontally, since its AUTO chip carries a longer label
                // than the other chips.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    DistanceUnit.entries.forEach { u ->
                        FilterChip(
                            selected = units.distance == u,
                            onClick = { units = units.copy(distance = u) },
                            label = { Text(if (u == DistanceUnit.AUTO) "Auto (ft/mi or m/km)" else u.label) }
                        )
                    }
                }
                Text("Wind speed")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SpeedUnit.entries.forEach { u ->
                        FilterChip(
                            selected = units.speed == u,
                            onClick = { units = units.copy(speed = u) },
                            label = { Text(u.label) }
                        )
                    }
                }
                Text("Licence (sets suggested wind limits — change them later to match your DZ rules)")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip shows only the text before the first space of the label, so a
                    // label such as "A (student)" shows "A". A label with no space is shown whole.
                    LicenceLevel.entries.forEach { l ->
                        FilterChip(
                            selected = licence == l,
                            onClick = { licence = l },
                            label = { Text(l.label.substringBefore(" ")) }
                        )
                    }
                }
                BigButton("Continue", onClick = { step = 2 })
            }

            // ---- 2: canopy ----
            2 -> {
                Text("Your canopy", style = MaterialTheme.typography.headlineSmall)
                // Only digits are kept, so the canopy text has no sign or decimal point, but it
                // can be empty, and an empty value parses to null.
                OutlinedTextField(
                    value = canopy, onValueChange = { canopy = it.filter { ch -> ch.isDigit() } },
                    label = { Text("Canopy size (sq ft)") }, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                // Digits and dots are kept, so input with more than one dot is possible, and it
                // fails to parse.
                OutlinedTextField(
                    value = wt, onValueChange = { wt = it.filter { ch -> ch.isDigit() || ch == '.' } },
                    label = { Text("Your total jump weight (kg)") }, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                // Unparsed fields are passed as zero. When WingLoading.of returns null, a dash is
                // shown instead of a number.
                val wl = WingLoading.of(wt.toDoubleOrNull() ?: 0.0, canopy.toIntOrNull() ?: 0)
                // Formatted to two decimal places in lb per sq ft, even though the weight is
                // entered in kg.
                Text(
                    if (wl != null) "Wing loading: %.2f lb/sq ft".format(wl) else "Wing loading: —",
                    style = MaterialTheme.typography.titleLarge
                )
                BigButton("Continue", onClick = { step = 3 })
            }

            // ---- 3: home DZ ----
            else -> {
                Text("Home drop zone", style = MaterialTheme.typography.headlineSmall)
                Text("Stand at your DZ (or anywhere for now) and tap below. You can move the pin, draw landing areas and set the target on the map later.")
                OutlinedTextField(
                    value = dzName, onValueChange = { dzName = it },
                    label = { Text("Drop zone name") }, modifier = Modifier.fillMaxWidth()
                )
                if (busy) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.padding(end = 12.dp))
                        Text("Getting your location…")
                    }
                }
                locError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The button is disabled while a lookup is running, so a second permission request
                // and location fetch cannot start on top of the first. Requesting both fine and
                // coarse permissions lets the callback proceed when only coarse is granted.
                BigButton(
                    "Use my current location",
                    onClick = {
                        locationPermissions.launch(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                        )
                    },
                    enabled = !busy
                )
                // Finishes without a drop zone, so no immediate refresh is scheduled.
                TextButton(
                    onClick = { finish(createdDz = false) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Skip for now") }
            }
        }

        // Back is hidden on step 0, so the step never goes below zero. Moving forward happens only
        // through the Continue buttons.
        if (step > 0) {
            Spacer(Modifier.height(4.dp))
            TextButton(onClick = { step -= 1 }) { Text("Back") }
        }
    }
}
