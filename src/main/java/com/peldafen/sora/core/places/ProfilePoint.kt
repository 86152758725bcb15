package com.peldafen.sora.core.places

/**
 * One sampled profile point at [x] / [y]. [index] is the source point this
 * sample maps back to, -1 when a caller only needs raw x/y.
 */
data class ProfilePoint(
    val x: Double,
    val y: Double,
    val index: Int = -1
)
