package com.peldafen.sora.ui.log

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.data.Settings
import kotlin.math.roundToInt

fun updateJumpName(entity: JumpEntity, jumpState: MutableState<JumpEntity>, it: String) {
    updateJump(jumpState, entity.copy(name = it))
}

// A name that matches no rig clears the jump's rig.
fun updateJumpRig(
    entity: JumpEntity,
    rigs: State<List<RigEntity>>,
    jumpState: MutableState<JumpEntity>,
    name: String,
) {
    // When several rigs share the name, the first one in the list is used.
    updateJump(jumpState, entity.copy(rigId = rigsOf(rigs).firstOrNull { it.name == name }?.id))
}

fun updateExitAltitude(entity: JumpEntity, feet: Boolean, jumpState: MutableState<JumpEntity>, it: String) {
    updateJump(jumpState, entity.copy(exitAltitudeFt = altFrom(feet, it)))
}

fun updateDeployAltitude(entity: JumpEntity, feet: Boolean, jumpState: MutableState<JumpEntity>, it: String) {
    updateJump(jumpState, entity.copy(deployAltitudeFt = altFrom(feet, it)))
}

@Composable
fun ColumnScope.JumpAltitudeAndTimingFields(
    settings: Settings,
    entity: JumpEntity,
    feet: Boolean,
    jumpState: MutableState<JumpEntity>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each lambda copies from the captured entity, so it is re-created whenever the entity
        // changes. A stale copy would write back old values for the other fields. It is also keyed
        // on feet because the typed text is read in that unit.
        NumberField("Exit (${settings.units.altitude.label})", altText(feet, entity.exitAltitudeFt), Modifier.weight(1f),
            remember(entity, feet) { { v: String -> updateExitAltitude(entity, feet, jumpState, v) } },
        )
        NumberField("Opening (${settings.units.altitude.label})", altText(feet, entity.deployAltitudeFt), Modifier.weight(1f),
            remember(entity, feet) { { v: String -> updateDeployAltitude(entity, feet, jumpState, v) } },
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Seconds fields are not converted by unit, so only the entity is a key.
        NumberField("Freefall (s)", entity.freefallSeconds?.toString() ?: "", Modifier.weight(1f),
            remember(entity) { { v: String -> updateFreefallSeconds(entity, jumpState, v) } },
        )
        NumberField("Canopy (s)", entity.canopySeconds?.toString() ?: "", Modifier.weight(1f),
            remember(entity) { { v: String -> updateCanopySeconds(entity, jumpState, v) } },
        )
    }
    // The shown distance is rounded to whole metres, so 12.6 displays as "13". A null distance
    // shows an empty field.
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
