/*
 * Serializable altitude row holding wind direction, speed and optional temperature, with flags for
 * the exit row, for shear with its reason, and for lying above exit.
 */
package com.peldafen.sora.core.calc

import kotlinx.serialization.Serializable

@Serializable
data class WindsAloftRow(
    val altitudeFtAgl: Int,
    val heightMslM: Double,
    val directionDeg: Int,
    val speedKt: Int,
    val temperatureC: Double?,
    /** Windy level label for this row. */
    val windyLevel: String,
    val isExitRow: Boolean = false,
    val shear: Boolean = false,
    val shearReason: String = "",
    val aboveExit: Boolean = false,
)
