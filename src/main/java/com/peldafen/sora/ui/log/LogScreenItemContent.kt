/*
 * Renders one jump-log row inside a lazy list, showing the jump's number, drop zone, type, date,
 * exit altitude, freefall time, optional target distance and SHARED and CUTAWAY tags. Selection
 * lives in the caller's MutableState as a set of jump ids. Long-press, tap-while-selecting and the
 * checkbox each write a new set rather than mutating the old one, so Compose sees the write and
 * recomposes. Altitude and distance are formatted with the passed UnitPrefs.
 */
package com.peldafen.sora.ui.log

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.ui.components.Formats
import com.peldafen.sora.ui.theme.LocalStatusColors

/** One row of the jump log list: tap opens (or toggles while selecting), long-press toggles selection. */
@Composable
internal fun LazyItemScope.LogScreenItemContent(
    items: List<JumpEntity>,
    index: Int,
    selectedDelegate: MutableState<Set<Long>>,
    selecting: Boolean,
    onOpenJump: (JumpEntity) -> Unit,
    u: UnitPrefs,
) {
    // The index must be valid for this same list, or the lookup throws.
    val jump = items[index]
    // Read once per composition and shared by the background tint and the checkbox, so both change
    // together after a state write.
    val isSel = jump.id in selectedDelegate.value
    val rowModifier = Modifier
        .fillMaxWidth()
        .background(
            color = if (isSel) androidx.compose.material3.MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f) else Color.Transparent,
            shape = RoundedCornerShape(12.dp),
        )
        .combinedClickable(
            onLongClick = {
                val selected = selectedDelegate.value
                selectedDelegate.value = if (jump.id in selected) selected - jump.id else selected + jump.id
            },
            onClick = {
                if (selecting) {
                    // This is the same toggle as long-press. With the set {3, 7}, tapping id 7
                    // gives {3} and tapping id 9 gives {3, 7, 9}. A tap toggles only while
                    // selecting is true, but a long-press toggles in either mode.
                    val selected = selectedDelegate.value
                    selectedDelegate.value = if (jump.id in selected) selected - jump.id else selected + jump.id
                } else {
                    // Opening a jump happens only outside selection mode.
                    onOpenJump(jump)
                }
            },
        )
        .heightIn(min = 48.dp)
        .padding(vertical = 6.dp)
    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
        // The checkbox sets membership from its checked flag instead of toggling, so a repeated
        // callback with the same value leaves the set unchanged.
        if (selecting) {
            Checkbox(
                checked = isSel,
                onCheckedChange = { checked ->
                    val selected = selectedDelegate.value
                    selectedDelegate.value = if (checked) selected + jump.id else selected - jump.id
                },
            )
        }
        // The fixed width keeps the jump numbers in a column across rows.
        Text(
            "#" + jump.jumpNumber,
            modifier = Modifier.width(64.dp),
            fontWeight = FontWeight.Bold,
            style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
        )
        // The weight gives this column the leftover width, which pushes the tags to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                jump.dzName.ifBlank { "—" } + " · " + jump.jumpType,
                style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
            )
            val date = Formats.date(jump.startedAt)
            val exitAlt = Units.altitudeFromFeet(jump.exitAltitudeFt, u)
            val ff = Units.duration(jump.freefallSeconds)
            // This is null when no target distance is recorded, and orEmpty then drops the whole
            // segment from the line below.
            val accuracy = jump.distanceToTargetM?.let { " · ${Units.distance(it, u)} from target" }
            Text(
                date + " · exit " + exitAlt + " · FF " + ff + accuracy.orEmpty(),
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
        }
        // Any non-null shareId marks the jump as shared.
        if (jump.shareId != null) {
            Text(
                "SHARED",
                modifier = Modifier.padding(start = 6.dp),
                color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            )
        }
        // The status colours come from a composition local, so the colour of the cutaway tag
        // follows the theme that provides it.
        if (jump.cutaway) {
            val sc = LocalStatusColors.current
            Text(
                "CUTAWAY",
                color = sc.noGo,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            )
        }
    }
    // A divider follows every row, including the last one.
    HorizontalDivider(color = androidx.compose.material3.MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
}
