/*
 * Builds parts of the jump detail form in Compose, along with the edit handlers behind them. Each
 * field edit copies the shown JumpEntity with one field changed and writes the copy into a
 * MutableState the caller owns, so the composables must be given the entity that this state
 * currently holds. Typed text is parsed per field: altitudes go through altFrom with the metric
 * flag, times are read as whole seconds and distance as a decimal. Other helpers render the notes
 * and photo strip, a signature button that opens a pad through a Boolean state, and the
 * winds-aloft rows from top to bottom.
 */
package com.peldafen.sora.ui.log

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.calc.WindsAloftProfile
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.data.Settings
import kotlin.math.roundToInt

/**
 * Field edits of the jump detail form. Each one copies the entity the form shows with one field
 * changed and hands the copy to [updateJump], the form's single write.
 */
fun updateJump(jumpState: MutableState<JumpEntity>, entity: JumpEntity) {
    // The whole entity is replaced rather than changed in place, and this new value is what
    // Compose sees as a change and redraws from.
    jumpState.value = entity
}

private fun rigsOf(rigs: State<List<RigEntity>>): List<RigEntity> = rigs.value

// A name that matches no rig clears the jump's rig.
fun updateJumpRig(
    entity: JumpEntity,
    rigs: State<List<RigEntity>>,
    jumpState: MutableState<JumpEntity>,
    name: String,
) {
    // If several rigs share the name, the first one in list order wins.
    updateJump(jumpState, entity.copy(rigId = rigsOf(rigs).firstOrNull { it.name == name }?.id))
}

fun updateExitAltitude(entity: JumpEntity, metric: Boolean, jumpState: MutableState<JumpEntity>, it: String) {
    // The text is read in the unit chosen by metric and stored in the feet field, so the same
    // digits give different feet values depending on the flag.
    updateJump(jumpState, entity.copy(exitAltitudeFt = altFrom(metric, it)))
}

fun updateDeployAltitude(entity: JumpEntity, metric: Boolean, jumpState: MutableState<JumpEntity>, it: String) {
    updateJump(jumpState, entity.copy(deployAltitudeFt = altFrom(metric, it)))
}

/** Whole seconds; text that isn't a whole number clears the value. */
fun updateFreefallSeconds(entity: JumpEntity, jumpState: MutableState<JumpEntity>, it: String) {
    updateJump(jumpState, entity.copy(freefallSeconds = it.toIntOrNull()))
}

fun updateCanopySeconds(entity: JumpEntity, jumpState: MutableState<JumpEntity>, it: String) {
    // Like freefall, "12.5" is not a whole number, so typing it clears the canopy time.
    updateJump(jumpState, entity.copy(canopySeconds = it.toIntOrNull()))
}

/** Metres; text that isn't a number clears the value. */
fun updateDistanceToTarget(entity: JumpEntity, jumpState: MutableState<JumpEntity>, it: String) {
    updateJump(jumpState, entity.copy(distanceToTargetM = it.toDoubleOrNull()))
}

fun updateCutaway(entity: JumpEntity, jumpState: MutableState<JumpEntity>, checked: Boolean) {
    updateJump(jumpState, entity.copy(cutaway = checked))
}

/**
 * Lays out the altitude, timing, distance and cutaway inputs. Altitude labels take the unit name
 * from settings, but text is converted by the separate metric flag.
 */
@Composable
fun ColumnScope.JumpAltitudeAndTimingFields(
    settings: Settings,
    entity: JumpEntity,
    metric: Boolean,
    jumpState: MutableState<JumpEntity>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each lambda copies from the captured entity, so it is re-created whenever the entity
        // changes. A stale copy would write back old values for the other fields. It is also keyed
        // on metric because the typed text is read in that unit.
        NumberField("Exit (${settings.units.altitude.label})", altText(metric, entity.exitAltitudeFt), Modifier.weight(1f),
            remember(entity, metric) { { v: String -> updateExitAltitude(entity, metric, jumpState, v) } },
        )
        NumberField("Opening (${settings.units.altitude.label})", altText(metric, entity.deployAltitudeFt), Modifier.weight(1f),
            remember(entity, metric) { { v: String -> updateDeployAltitude(entity, metric, jumpState, v) } },
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null time shows as an empty field. This lambda is keyed only on entity because seconds
        // carry no unit.
        NumberField("Freefall (s)", entity.freefallSeconds?.toString() ?: "", Modifier.weight(1f),
            remember(entity) { { v: String -> updateFreefallSeconds(entity, jumpState, v) } },
        )
        NumberField("Canopy (s)", entity.canopySeconds?.toString() ?: "", Modifier.weight(1f),
            remember(entity) { { v: String -> updateCanopySeconds(entity, jumpState, v) } },
        )
    }
    // Shown rounded to whole metres, so a stored 12.6 displays as 13. Any edit replaces the stored
    // value with the parsed text.
    NumberField("Distance to target (m)", entity.distanceToTargetM?.let { it.roundToInt().toString() } ?: "", Modifier.fillMaxWidth(),
        remember(entity) { { v: String -> updateDistanceToTarget(entity, jumpState, v) } },
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Cutaway", modifier = Modifier.weight(1f))
        Switch(checked = entity.cutaway,
            onCheckedChange = remember(entity) { { v: Boolean -> updateCutaway(entity, jumpState, v) } },
        )
    }
}

// Helpers for the notes, photo, signature and winds-aloft sections of the jump detail form.

/** The jump number can't be cleared: text that isn't a whole number keeps the old one. */
private fun onJumpNumberChange(entity: JumpEntity, state: MutableState<JumpEntity>, value: String) {
    // For example, "" or "12a" leaves jumpNumber unchanged and writes nothing, while "42" sets it
    // to 42.
    value.toIntOrNull()?.let { updateJump(state, entity.copy(jumpNumber = it)) }
}

@Composable
private fun ColumnScope.NotesAndPhotosSection(
    entity: JumpEntity,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    state: MutableState<JumpEntity>,
) {
    // This lambda is not remembered, so it is rebuilt on every recomposition and always copies the
    // entity from that pass.
    OutlinedTextField(
        value = entity.notes,
        onValueChange = { value -> onNotesChange(entity, state, value) },
        label = { Text("Notes") },
        minLines = 3,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    // photoUris holds one URI per line. Blank lines, including one left by a trailing newline, are
    // dropped before parsing.
    val photoList = entity.photoUris.lines().filter(String::isNotBlank)
    if (photoList.isNotEmpty()) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            photoList.forEach { uri ->
                UriThumbnail(Uri.parse(uri))
            }
        }
    }
    // This only opens the picker. The chosen Uri comes back through the callback registered with
    // the launcher.
    OutlinedButton(onClick = { launchPhotoPicker(launcher) }) {
        Text("Reference photos / footage…")
    }
}

private fun onNotesChange(entity: JumpEntity, state: MutableState<JumpEntity>, value: String) =
    updateJump(state, entity.copy(notes = value))

private fun launchPhotoPicker(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) =
    launcher.launch(arrayOf("image/*"))

@Composable
internal fun ColumnScope.SignatureSection(
    entity: JumpEntity,
    state: MutableState<Boolean>,
) {
    // The saved signature appears only once a path exists, and the button label below changes to
    // match.
    if (entity.signaturePath != null) SignatureView(entity)
    // This only sets the flag; whoever reads the state decides when to show the pad.
    OutlinedButton(onClick = { setSignaturePadVisible(state, true) }) {
        SignatureButtonLabel(entity)
    }
}

@Composable
private fun RowScope.SignatureButtonLabel(entity: JumpEntity) {
    Text(if (entity.signaturePath == null) "Instructor / coach sign-off" else "Sign again")
}

@Composable
internal fun ColumnScope.WindsAloftRows(
    profile: WindsAloftProfile,
    settings: Settings,
) {
    // Rows run from the highest altitude down, so the surface row at 0 ft AGL comes last. Rows at
    // equal altitudes keep their input order.
    profile.rows.sortedByDescending { it.altitudeFtAgl }.forEach { row ->
        val level =
            if (row.altitudeFtAgl == 0) "Surface"
            else Units.altitudeFromFeet(row.altitudeFtAgl, settings.units)
        val speed = Units.speedFromKnots(row.speedKt.toDouble(), settings.units)
        // The exit check comes first, so a row flagged both as the exit and as above exit gets the
        // exit tag.
        val tag = when {
            row.isExitRow -> " ★ exit"
            row.aboveExit -> " (above exit)"
            else -> ""
        }
        // Direction is zero-padded to three digits, for example 5 becomes 005°. Rows above exit
        // are dimmed with the variant colour.
        Text(
            "$level: ${"%03d°".format(row.directionDeg)} $speed$tag",
            color = if (row.aboveExit) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * The callback is passed to the view model's save unchanged.
 */
internal fun saveEntity(model: JumpDetailViewModel, entity: JumpEntity, function: () -> Unit) =
    model.save(entity, function)

/**
 * Hides the panel by setting its flag to false.
 */
private fun dismissPanel(state: MutableState<Boolean>) = setPanelVisible(state, false)

private fun setPanelVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun setSignaturePadVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}
