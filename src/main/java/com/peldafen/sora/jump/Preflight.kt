/*
 * Immutable pre-jump readiness values; ground pressure and drop zone can be null when absent.
 */
package com.peldafen.sora.jump

import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.sensors.GnssHealthData

data class Preflight(
    val hasBarometer: Boolean,
    val groundPressureHpa: Float?,
    val gnss: GnssHealthData,
    val batteryPct: Int,
    val dz: DropZoneEntity?,
)
