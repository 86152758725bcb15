package com.peldafen.sora.jump

/**
 * A single point of a jump's trajectory.
 *
 * `aglM` is the height above ground level in meters; `verticalSpeedMps` and
 * `groundSpeedMps` are speeds in meters per second.
 */
data class JumpSample(
    val timeMillis: Long,
    val aglM: Double,
    val verticalSpeedMps: Double,
    val groundSpeedMps: Double,
)
