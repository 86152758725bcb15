/*
 * Builds a no-argument handler that passes the jump's id and the shared selection state to toggle.
 */
package com.peldafen.sora.ui.log

import androidx.compose.runtime.MutableState
import com.peldafen.sora.core.data.JumpEntity

@Suppress("FunctionName")
private fun JumpToggleAction(
    entity: JumpEntity,
    selected: MutableState<List<Long>>,
): () -> Unit = {
    toggle(selected, entity.id)
}
