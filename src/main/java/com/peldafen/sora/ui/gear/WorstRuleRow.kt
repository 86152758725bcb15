/*
 * Renders one rig summary inside a row: a column with the jump count and the worst-rule line, then
 * a trailing status chip. The worst-rule line and the chip both appear only when summary.worst is
 * non-null.
 */
package com.peldafen.sora.ui.gear

import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.ui.components.StatusChip

/**
 * ClickableRow body. Renders the rig's jump-count line, the worst-rule
 * line (when present), and the trailing StatusChip (when a worst rule
 * exists).
 */
internal class WorstRuleRow(
    private val summary: RigSummary,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.RowScope) {
        with(scope) {
            // Modifier.weight needs RowScope, hence with(scope); the column takes the row's
            // leftover width, so the chip sits at the end.
            androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                // The size suffix appears only when mainSizeSqft > 0; for example, 12 jumps and
                // size 0 give "12 jumps logged".
                Text(
                    text = "${summary.jumps} jumps logged" +
                        if (summary.rig.mainSizeSqft > 0) " · main ${summary.rig.mainSizeSqft} sq ft" else "",
                )
                summary.worst?.let { worst ->
                    Text(
                        text = "${worst.rule.label}: ${worst.status.describe()}",
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        summary.worst?.let { worst ->
            StatusChip(
                worst.status.level,
                when {
                    // The checks run in order, so GO yields "OK" even when overdue is set.
                    worst.status.level == GoStatus.GO -> "OK"
                    worst.status.overdue -> "Due"
                    else -> "Soon"
                },
            )
        }
    }
}
