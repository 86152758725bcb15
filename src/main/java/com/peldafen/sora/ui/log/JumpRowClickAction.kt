/*
 * Builds a row click handler: in selection mode it passes the jump's id to toggle, and otherwise
 * it opens that jump.
 */
package com.peldafen.sora.ui.log

import androidx.compose.runtime.MutableState
import com.peldafen.sora.core.data.JumpEntity

@Suppress("FunctionName")
private fun JumpRowClickAction(
    selecting: Boolean,
    entity: JumpEntity,
    onOpenJump: (Long) -> Unit,
    selected: MutableState<List<Long>>,
): () -> Unit = {
    if (selecting) toggle(selected, entity.id) else onOpenJump(entity.id)
}
