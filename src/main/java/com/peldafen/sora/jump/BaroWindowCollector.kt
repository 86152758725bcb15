/*
 * Records each positive pressure reading on the session manager and appends its baroAgl altitude,
 * stamped in seconds, to a two-second sliding window.
 */
package com.peldafen.sora.jump

import kotlinx.coroutines.flow.FlowCollector

internal class BaroWindowCollector(private val manager: JumpSessionManager) : FlowCollector<Float> {
    override suspend fun emit(data: Float) {
        if (data <= 0f) return
        manager.latestPressure = data
        // The first valid reading becomes the ground reference and is not replaced here.
        if (manager.groundPressure == null) manager.groundPressure = data
        val altitude = manager.baroAgl(data)
        val now = System.nanoTime() / 1e9
        manager.baroWindow.addLast(now to altitude.toFloat())
        // Keep only the samples of the last 2 seconds
        while (manager.baroWindow.isNotEmpty() && now - manager.baroWindow.first().first > 2.0) manager.baroWindow.removeFirst()
    }
}
