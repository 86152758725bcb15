package com.peldafen.sora.ui.log

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.calc.WindsAloftProfile
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.Settings

// Helpers for the notes, photo, signature and winds-aloft sections of the jump detail form.

private fun onJumpNumberChange(entity: JumpEntity, state: MutableState<JumpEntity>, value: String) =
    updateEntity(state, entity.copy(jumpNumber = value.toIntOrNull()))

/**
 * Text that isn't a whole number, including an empty field or a lone "-", sets the altitude to
 * null rather than keeping the previous value.
 */
private fun onExitAltitudeChange(
    entity: JumpEntity,
    state: MutableState<JumpEntity>,
    value: String,
) = updateEntity(state, entity.copy(exitAltitude = value.toIntOrNull()))

/**
 * As with altitude, text that doesn't parse stores null. "72." parses, but "72,5" does not.
 */
private fun onWeightChange(entity: JumpEntity, state: MutableState<JumpEntity>, value: String) =
    updateEntity(state, entity.copy(weight = value.toDoubleOrNull()))

private fun onCutawayChange(entity: JumpEntity, state: MutableState<JumpEntity>, checked: Boolean) =
    updateEntity(state, entity.copy(cutaway = checked))

@Composable
private fun ColumnScope.NotesAndPhotosSection(
    entity: JumpEntity,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    state: MutableState<JumpEntity>,
) {
    OutlinedTextField(
        value = entity.notes,
        onValueChange = { value -> onNotesChange(entity, state, value) },
        label = { Text("Notes") },
        minLines = 3,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    // Photo URIs are kept as one newline-separated string. Blank lines are dropped, so an empty
    // string shows no thumbnail row at all.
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
    OutlinedButton(onClick = { launchPhotoPicker(launcher) }) {
        Text("Reference photos / footage…")
    }
}

private fun onNotesChange(entity: JumpEntity, state: MutableState<JumpEntity>, value: String) =
    updateEntity(state, entity.copy(notes = value))

/**
 * Only image MIME types are offered in the picker.
 */
private fun launchPhotoPicker(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) =
    launcher.launch(arrayOf("image/*"))

@Composable
private fun ColumnScope.SignatureSection(
    entity: JumpEntity,
    state: MutableState<Boolean>,
) {
    if (entity.signaturePath != null) SignatureView(entity)
    OutlinedButton(onClick = { setSignaturePadVisible(state, true) }) {
        SignatureButtonLabel(entity)
    }
}

@Composable
private fun RowScope.SignatureButtonLabel(entity: JumpEntity) {
    Text(if (entity.signaturePath == null) "Instructor / coach sign-off" else "Sign again")
}

@Composable
private fun ColumnScope.WindsAloftRows(
    profile: WindsAloftProfile,
    settings: Settings,
) {
    // Highest level is listed first. A row at 0 ft AGL shows "Surface" instead of a converted
    // altitude.
    profile.rows.sortedByDescending { it.altitudeFtAgl }.forEach { row ->
        val level =
            if (row.altitudeFtAgl == 0) "Surface"
            else Units.altitudeFromFeet(row.altitudeFtAgl, settings.units)
        val speed = Units.speedFromKnots(row.speedKt, settings.units)
        // The exit check comes first, so a row flagged both as exit and above exit shows only the
        // exit tag.
        val tag = when {
            row.isExitRow -> " ★ exit"
            row.aboveExit -> " (above exit)"
            else -> ""
        }
        // Direction is zero-padded to three digits, so 5 shows as "005°" and 270 as "270°". Rows
        // above exit are dimmed.
        Text(
            "$level: ${"%03d°".format(row.directionDeg)} $speed$tag",
            color = if (row.aboveExit) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        )
    }
}

private fun saveEntity(model: JumpDetailViewModel, entity: JumpEntity, function: () -> Unit) =
    model.save(entity, function)

private fun dismissPanel(state: MutableState<Boolean>) = setPanelVisible(state, false)
