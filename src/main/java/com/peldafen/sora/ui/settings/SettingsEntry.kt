package com.peldafen.sora.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A searchable settings item with its section [group], search [keywords], a one-line [summary]
 * and the action run when it is tapped.
 */
internal data class SettingsEntry(
    val title: String,
    val icon: ImageVector,
    val group: String,
    val keywords: String,
    val summary: String,
    val onClick: () -> Unit,
)
