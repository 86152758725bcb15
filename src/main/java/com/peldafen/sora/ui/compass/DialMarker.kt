package com.peldafen.sora.ui.compass

import androidx.compose.ui.graphics.Color

/** A bearing marker drawn on the compass dial. */
data class DialMarker(
    val bearingDeg: Double,
    val color: Color,
    val label: String,
    val filled: Boolean = true,
)
