/*
 * Holds a label and a value for display, with an optional highlight flag.
 */
package com.peldafen.sora.ui.jump

data class InfoTile(
    val label: String,
    val value: String,
    val highlight: Boolean = false,
)
