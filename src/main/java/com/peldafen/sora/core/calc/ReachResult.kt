package com.peldafen.sora.core.calc

/**
 * distanceM is the straight-line start-to-target distance, not the flown path.
 */
data class ReachResult(
    val reachable: Boolean,
    val marginM: Double,      // altitude surplus at arrival (negative if not reachable)
    val distanceM: Double,
    val status: GoStatus,
)
