package com.peldafen.sora.core.calc

/** Drift = the displacement vector (metres) + its bearing. Vertical motion is dropped by construction. */
data class Drift(val distanceM: Double, val bearingDeg: Double)
