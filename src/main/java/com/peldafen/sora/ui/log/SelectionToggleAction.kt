/*
 * Builds a Boolean-taking handler that ignores its argument and passes the jump's id and the
 * selection to toggle.
 */
package com.peldafen.sora.ui.log

import androidx.compose.runtime.MutableState
import com.peldafen.sora.core.data.JumpEntity

@Suppress("FunctionName")
private fun SelectionToggleAction(
    entity: JumpEntity,
    selected: MutableState<List<Long>>,
): (Boolean) -> Unit = {
    toggle(selected, entity.id)
}
