package com.peldafen.sora.ui.gear

import androidx.compose.runtime.remember

import com.peldafen.sora.ui.components.ClickableRow

/**
 * SectionCard body. Builds the clickable row whose content is
 * [WorstRuleRow]; the open-rig handler is memoized via [remember] as an
 * [OpenRigClick].
 */
internal class SectionCardContent(
    private val onOpenRig: (Long) -> Unit,
    private val summary: RigSummary,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.ColumnScope) {
        // Keyed on both inputs, so a new callback or summary builds a new handler; otherwise the
        // same instance is kept across recompositions.
        val onOpen = remember(onOpenRig, summary) { OpenRigClick(onOpenRig, summary) }
        ClickableRow(onClick = onOpen) {
            WorstRuleRow(summary)(this)
        }
    }
}
