package com.peldafen.sora.ui.jump

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.places.NavTarget
import com.peldafen.sora.core.weather.DzConditions
import com.peldafen.sora.jump.JumpSummary
import com.peldafen.sora.jump.LiveJumpState
import com.peldafen.sora.jump.SensorSnapshot
import com.peldafen.sora.ui.components.BigButton
import com.peldafen.sora.ui.components.Links

private fun landedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setLandedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun ColumnScope.landedNotLoggedSection(model: JumpViewModel) {
    Text("Looks like you rode the plane down, or tracking started too late. Nothing was logged.")
    Spacer(Modifier.height(8.dp))
    Button(onClick = model::closeJump) { Text("Back to Jump") }
}

private fun onLandedDismiss(showLanded: MutableState<Boolean>) {
    showLanded.value = true
}

// Texts the emergency contact if one is set, otherwise opens the share sheet.
private fun onLandedHelp(shareText: String, settings: Settings, ctx: Context) {
    val message = "Sora: I need help after landing. $shareText"
    // A blank emergency phone counts as unset, so the help message goes to the share sheet instead
    // of SMS.
    if (settings.emergencyPhone.isNotBlank()) {
        Links.sms(ctx, settings.emergencyPhone, message)
    } else {
        Links.share(ctx, message)
    }
}

private fun onCallEmergency(ctx: Context) {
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
    val target = dropZone.value?.target
    if (target != null) {
        // Both stay null when there is no current fix (dz), so the line then shows no compass
        // suffix.
        val distance = dz?.let { GeoMath.distanceM(it, target) }
        val bearing = dz?.let { GeoMath.bearingDeg(it, target) }
        Text(
            "DZ is ${Units.distance(distance, units)} ${bearing?.let { Units.compass(it) }.orEmpty()}",
            style = MaterialTheme.typography.titleMedium,
        )
        // The DZ name falls back to "Drop zone" when it is null or blank.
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
    // Shown whether or not a DZ target is set, so the jump can always be shared.
    OutlinedButton(onClick = { Links.share(ctx, "Sora: I've landed. $shareText") }, modifier = Modifier.fillMaxWidth()) {
        Text("📋 Share my jump")
    }
    // Null and blank phone numbers both hide the call button.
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
    // Exit and opening heights are stored in metres above ground and converted to the user's units
    // here.
    Text("Exit ${Units.altitudeFromMeters(summary.exitAglM, units)} · Opening ${Units.altitudeFromMeters(summary.deployAglM, units)}")
    Text("Freefall ${Units.duration(summary.freefallSeconds)} · Canopy ${Units.duration(summary.canopySeconds)}")
    Spacer(Modifier.height(8.dp))
    // Review and Done appear only when a draft jump id exists. Close is always offered.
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
    TextButton(onClick = model::closeJump) { Text("Close") }
}

// ── state readers and writers ─────

private fun liveJumpState(status: State<LiveJumpState>): LiveJumpState = status.value

private fun preJumpDropZone(dropZone: State<DropZoneEntity?>): DropZoneEntity? = dropZone.value

private fun sensorSnapshotOf(sensorSnapshot: State<SensorSnapshot?>): SensorSnapshot? = sensorSnapshot.value

private fun dzConditionsOf(dzConditions: State<DzConditions?>): DzConditions? = dzConditions.value

private fun setPreJumpText(state: MutableState<String>, value: String) { state.value = value }

private fun preJumpPremium(isPremium: State<Boolean>): Boolean = isPremium.value

private fun preJumpBusy(busy: State<Boolean>): Boolean = busy.value
