/*
 * Draws an eye icon that shows whether an overlay is currently visible, labelled with the action a
 * tap would take.
 */
package com.peldafen.sora.ui.places

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.peldafen.sora.core.places.ImageOverlayEntity

@Composable
internal fun ImageOverlayIcon(o: ImageOverlayEntity) {
    val visible = o.visible
    val name = o.name
    Icon(
        if (visible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
        contentDescription = "${if (visible) "Hide" else "Show"} $name",
    )
}
