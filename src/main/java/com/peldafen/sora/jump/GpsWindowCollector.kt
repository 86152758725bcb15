/*
 * Handles each position fix: stores it, runs its MSL altitude and optional vertical accuracy
 * through gpsFilter, and keeps a 3.5-second window of timestamped MSL altitudes.
 */
package com.peldafen.sora.jump

import com.peldafen.sora.core.sensors.PositionData

import kotlinx.coroutines.flow.FlowCollector

internal class GpsWindowCollector(private val manager: JumpSessionManager) : FlowCollector<PositionData> {
    override suspend fun emit(data: PositionData) {
        // Samples without a fix are dropped before any state changes.
        if (!data.hasFix) return
        manager.latestPosition = data
        manager.gpsFilteredMsl = manager.gpsFilter.update(
            data.timestamp,
            data.altitudeMslMeters,
            data.verticalAccuracyM?.toDouble(),
        )
        // The first fix's raw, unfiltered altitude becomes the GPS ground reference.
        if (manager.gpsGroundMslM == null) manager.gpsGroundMslM = data.altitudeMslMeters
        val now = System.nanoTime() / 1e9
        manager.gpsWindow.addLast(now to data.altitudeMslMeters.toFloat())
        // Keep only the samples of the last 3.5 seconds
        while (manager.gpsWindow.isNotEmpty() && now - manager.gpsWindow.first().first > 3.5) manager.gpsWindow.removeFirst()
    }
}
