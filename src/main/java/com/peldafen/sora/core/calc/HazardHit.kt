package com.peldafen.sora.core.calc

/** A shape with its distance from a reference point. */
data class HazardHit(val shape: HazardShape, val distanceM: Double)
