/*
 * Turns raw text input into JumpEntity copies passed to updateEntity; text that fails to parse
 * clears the field to null.
 */
package com.peldafen.sora.ui.log

import androidx.compose.runtime.MutableState
import com.peldafen.sora.core.data.JumpEntity

/**
 * "4000" gives 4000, but "4000.5" or an empty string gives null.
 */
private fun onExitAltitudeChange(
    entity: JumpEntity,
    state: MutableState<JumpEntity>,
    value: String,
) = updateEntity(state, entity.copy(exitAltitude = value.toIntOrNull()))

/**
 * "72.5" parses, while a comma decimal like "72,5" yields null.
 */
private fun onWeightChange(entity: JumpEntity, state: MutableState<JumpEntity>, value: String) =
    updateEntity(state, entity.copy(weight = value.toDoubleOrNull()))
