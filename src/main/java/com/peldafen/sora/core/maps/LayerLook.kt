package com.peldafen.sora.core.maps

import kotlinx.serialization.Serializable

/** Render controls for one overlay layer. Fields left at their defaults are skipped when
 *  serialized unless the format encodes defaults. */
@Serializable
data class LayerLook(
    val opacity: Float = 1f,
    val contrast: Float = 0f,
    val saturation: Float = 0f,
    val brightnessMin: Float = 0f,
    val brightnessMax: Float = 1f,
    val hueRotate: Float = 0f,
)
