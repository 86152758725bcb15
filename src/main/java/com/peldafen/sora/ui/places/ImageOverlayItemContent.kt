/*
 * Renders one lazy-list row for the image overlay at the given index: a visibility icon button,
 * the name and a delete button, with an opacity slider below them. Each control's callback is an
 * action object built from the view model and the entity, and it is remembered across
 * recompositions. The slider keeps no local state. It always shows the entity's stored opacity and
 * sends changes through its action.
 */
package com.peldafen.sora.ui.places

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.peldafen.sora.core.places.ImageOverlayEntity

internal class ImageOverlayItemContent(
    private val items: List<ImageOverlayEntity>,
    private val vm: PlacesViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or this line throws, so the list's item count has to
        // come from this same list.
        val e = items[i]
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Keyed on vm and the entity, so a changed entity gets new actions bound to it
                // rather than stale ones. The eye icon shows or hides; the text button deletes.
                val onToggleHidden = remember(vm, e) { ToggleOverlayAction(vm, e) }
                IconButton(onClick = onToggleHidden) { ImageOverlayIcon(e) }
                // weight(1f) gives the name the width left over after both buttons, and it is cut
                // to one line with an ellipsis.
                Text(e.name, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                val onDelete = remember(vm, e) { DeleteOverlayAction(vm, e) }
                TextButton(onClick = onDelete, content = PlacesSheetSingletons.deleteButton)
            }
            val opacity = e.opacity
            val onOpacityChange = remember(vm, e) { OverlayOpacityAction(vm, e) }
            Slider(
                value = opacity,
                onValueChange = onOpacityChange,
                valueRange = 0.1f..1f,
            )
        }
    }
}
