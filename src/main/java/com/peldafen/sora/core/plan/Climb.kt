package com.peldafen.sora.core.plan

/**
 * A distinct ascent found in the plan — a stretch of sustained uphill.
 */
data class Climb(
    /** Index of the climb's base. */
    val start: Int,
    /** Index of the climb's top. */
    val end: Int,
    val startM: Double,
    val lengthM: Double,
    val gainM: Double,
    val avgPct: Double,
    val maxPct: Double,
    val topEle: Double,
)
