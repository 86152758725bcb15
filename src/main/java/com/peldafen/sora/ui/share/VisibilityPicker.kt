/*
 * Draws one selectable row per Visibility value, with a radio button, a label and a help line, and
 * reports a tap through onSelect. It keeps no selection of its own, so the caller must store the
 * chosen value and pass it back as selected for the mark to move.
 */
package com.peldafen.sora.ui.share

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.account.Visibility

/**
 * Tapping the row that is already selected still calls onSelect with that same value.
 */
@Composable
fun VisibilityPicker(
    selected: Visibility,
    onSelect: (Visibility) -> Unit,
    modifier: Modifier = Modifier,
) {
    // selectableGroup marks the rows as one radio group for accessibility services, pairing with
    // Role.RadioButton on each row.
    Column(modifier = modifier.fillMaxWidth().selectableGroup()) {
        // Rows follow the declaration order of the Visibility constants, so adding a constant adds
        // a row with no change here.
        Visibility.entries.forEach { visibility ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .selectable(
                            selected = visibility == selected,
                            role = Role.RadioButton,
                            onClick = { onSelect(visibility) },
                        )
                        .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The whole row is selectable, so the radio button itself takes no clicks.
                RadioButton(selected = visibility == selected, onClick = null)
                Spacer(Modifier.width(10.dp))
                // The weight gives the text the width left after the button and spacer, so a long
                // help line wraps instead of overflowing the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(visibility.label, style = MaterialTheme.typography.titleSmall)
                    Text(
                        visibility.help,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
