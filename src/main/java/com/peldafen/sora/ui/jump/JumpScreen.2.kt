/*
 * Builds the pre-jump Compose screen from the view model's flows and the settings, then starts the
 * jump. Location permission is requested on two paths. permissionLauncher fires once on its own
 * when the screen appears, or from the Grant location button, and hands its result to the model.
 * locationLauncher fires from START JUMP; once any location permission is granted, it runs the
 * location enabler and only then calls startJump. Checklist ticks and the error text live only in
 * remembered local state.
 */
package com.peldafen.sora.ui.jump

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.components.BigButton
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.components.rememberLocationEnabler
import com.peldafen.sora.ui.theme.LocalStatusColors

/** Pre-jump setup: drop zone, sensors, checklist and live location, then START JUMP. */
@Composable
private fun PreJumpScreen(settings: Settings, model: JumpViewModel, onSetupDz: () -> Unit) {
    val context = LocalContext.current
    val activeDz by model.activeDz.collectAsState()
    val sensorCheck by model.sensorCheck.collectAsState()
    val conditions by model.conditions.collectAsState()
    val units = settings.units
    // Keyed by checklist item text, so an item never ticked has no key. The map lasts only while
    // this composable stays in composition.
    val checklist = remember { mutableStateMapOf<String, Boolean>() }
    // Shown just above START JUMP. Only a START JUMP request with nothing granted sets it, and any
    // later permission result clears it.
    var error by remember { mutableStateOf<String?>(null) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        error = null
        // The whole permission-to-granted map goes to the model. The Sensors card follows
        // sensorCheck.permission rather than this result.
        model.onPermissionResult(result)
    }

    // Launched by START JUMP; location has to be enabled before the jump starts.
    val locationEnabler = rememberLocationEnabler()
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.any { it }) {
            error = null
            // startJump runs inside the enabler's callback, so the jump starts only when the
            // enabler invokes it.
            locationEnabler { model.startJump(context) }
        } else {
            error = "Location permission is required to start a jump."
        }
    }

    // Ask for location once, as soon as the screen appears (not when the jump starts).
    var asked by remember { mutableStateOf(false) }
    // The effect reruns each time the permission flag changes. The asked flag limits the automatic
    // prompt to one per composition, so a denial is not re-prompted and the user must use Grant
    // location instead.
    LaunchedEffect(sensorCheck.permission) {
        if (!sensorCheck.permission && !asked) {
            asked = true
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Pre-jump", style = MaterialTheme.typography.headlineMedium)

        SectionCard("Drop zone") {
            // Copied to a local so the null check smart-casts; the delegated state property cannot
            // be smart-cast.
            val dz = activeDz
            if (dz == null) {
                Text("No drop zone set.")
            } else {
                Text(dz.name, style = MaterialTheme.typography.titleMedium)
                // With no conditions yet, only the drop zone name is shown.
                conditions?.let { Text(it.summary(units)) }
            }
            OutlinedButton(onClick = onSetupDz) { Text("Set up drop zone") }
        }

        // Sensors
        SectionCard("Sensors (live)") {
            Text(if (sensorCheck.permission) "Location permission: granted" else "Location permission: not granted")
            if (!sensorCheck.permission) {
                OutlinedButton(onClick = {
                    permissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                }) { Text("Grant location") }
            }
        }

        // Safety checklist
        SectionCard("Checklist") {
            JumpViewModel.SAFETY_CHECKLIST.forEach { item ->
                Row {
                    // A missing key gives null, which compares as unchecked.
                    Checkbox(checked = checklist[item] == true, onCheckedChange = { checklist[item] = it })
                    Text(item)
                }
            }
        }

        // Live location sharing
        val signedIn by model.signedIn.collectAsState()
        val liveWanted by model.liveWanted.collectAsState()
        SectionCard("Live location") {
            if (signedIn) {
                Row {
                    Text("Share live location")
                    // The switch shows the model's liveWanted and sends changes through
                    // setLiveWanted, so its position follows the flow rather than local state.
                    Switch(checked = liveWanted, onCheckedChange = { model.setLiveWanted(it) })
                }
            } else {
                Text("Sign in to share live location.")
            }
        }

        // isBlank also catches a number made only of whitespace.
        if (settings.emergencyPhone.isBlank()) {
            Text(
                "Tip: add an emergency contact in Settings for one-tap HELP after landing.",
                color = LocalStatusColors.current.caution,
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        BigButton(
            "START JUMP",
            {
                // This request runs on every press, even with permission already granted, so the
                // enable step and startJump always go through locationLauncher's result.
                locationLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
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
