/*
 * Immutable snapshot of sensor readings whose defaults give a state with no permission, fix or
 * measured values.
 */
package com.peldafen.sora.jump

import com.peldafen.sora.core.sensors.GnssHealthData

data class SensorSnapshot(
    val permission: Boolean = false,
    val hasBarometer: Boolean = false,
    val pressureHpa: Float? = null,
    val gnss: GnssHealthData = GnssHealthData.EMPTY,
    val fix: Boolean = false,
    val accuracyM: Float? = null,
    val verticalAccuracyM: Float? = null,
    val mslM: Double? = null,   // altitude above mean sea level
    val batteryPct: Int = -1,
    val elapsedSec: Int = 0,
)
