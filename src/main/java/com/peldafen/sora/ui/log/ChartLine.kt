package com.peldafen.sora.ui.log

import androidx.compose.ui.graphics.Color

/** One plotted line. */
data class ChartLine(
    val label: String,
    val color: Color,
    val xs: List<Double>,
    val ys: List<Double>,
)
