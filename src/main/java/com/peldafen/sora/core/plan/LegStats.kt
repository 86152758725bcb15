/*
 * Per-leg summary by index: distance, gain, loss, time, engine and an optional note.
 */
package com.peldafen.sora.core.plan

data class LegStats(
    val index: Int,
    val distM: Double,
    val gainM: Double,
    val lossM: Double,
    val timeS: Double,
    val engine: Engine,
    val note: String?,
)
