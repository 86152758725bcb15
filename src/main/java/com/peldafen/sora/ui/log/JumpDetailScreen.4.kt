package com.peldafen.sora.ui.log

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.JumpType
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.components.Formats
import com.peldafen.sora.ui.components.Links

private fun openLink(context: Context, url: String) = Links.open(context, url, false)

private fun shareLink(context: Context, url: String) = Links.share(context, url)

/**
 * Requires both canopyAirspeedMps and canopyDescentMps to be non-null, because the !! throws
 * otherwise. For example, 12 m/s airspeed over 4 m/s descent shows "glide 3.0 : 1".
 */
@Composable
private fun SpeedAndGlide(e: JumpEntity, settings: Settings) {
    // Glide ratio is airspeed over descent rate.
    Text(
        "Airspeed ${Units.speedFromMps(e.canopyAirspeedMps, settings.units)} · descent %.1f m/s · glide %.1f : 1".format(
            e.canopyDescentMps, e.canopyAirspeedMps!! / e.canopyDescentMps!!
        ),
    )
    // The 1000 ft threshold is shown in the user's chosen units.
    Text(
        "From straight flight above ${Units.altitudeFromFeet(1000, settings.units)}, corrected for the " +
            "forecast wind. Feeds the reach check once 3 jumps are measured.",
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Each handler copies `jump`, not `edit.value`, so a change drops any edit not yet reflected in
 * `jump`.
 */
@Composable
private fun JumpFields(
    jump: JumpEntity,
    rigs: State<List<RigEntity>>,
    edit: MutableState<JumpEntity>,
    pickingDate: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Input that is not an integer, including an empty field, is ignored, so the number cannot
        // be cleared.
        OutlinedTextField(
            value = jump.jumpNumber.toString(),
            onValueChange = { it.toIntOrNull()?.let { n -> edit.value = jump.copy(jumpNumber = n) } },
            label = { Text("Jump #") },
            modifier = Modifier.width(110.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Spacer(Modifier.width(12.dp))
        TextButton(onClick = { pickingDate.value = true }) {
            Text(Formats.dateTime(jump.startedAt))
        }
    }
    OutlinedTextField(jump.dzName, { edit.value = jump.copy(dzName = it) }, label = { Text("Dropzone") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(jump.aircraft, { edit.value = jump.copy(aircraft = it) }, label = { Text("Aircraft") }, modifier = Modifier.fillMaxWidth())

    // The label maps back to its entry, and the entry's name is stored. `first` throws if no label
    // matches.
    Picker("Jump type", jump.jumpType, JumpType.entries.map { it.label }) {
        edit.value = jump.copy(jumpType = JumpType.entries.first { t -> t.label == it }.name)
    }

    // "None" clears the rig; archived rigs are not offered.
    val rig = rigs.value.firstOrNull { it.id == jump.rigId }
    // The current rig's name still shows when it is archived, since the lookup above searches all
    // rigs. A chosen name maps to the first rig with that name.
    Picker("Rig", rig?.name ?: "None", listOf("None") + rigs.value.filter { !it.archived }.map { it.name }) { name ->
        val id = if (name == "None") null else rigs.value.first { it.name == name }.id
        edit.value = jump.copy(rigId = id)
    }
}
