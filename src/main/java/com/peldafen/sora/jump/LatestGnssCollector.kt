/*
 * Stores each GNSS health sample on the session manager as latestGnss, overwriting the previous
 * one without filtering.
 */
package com.peldafen.sora.jump

import com.peldafen.sora.core.sensors.GnssHealthData

import kotlinx.coroutines.flow.FlowCollector

internal class LatestGnssCollector(private val manager: JumpSessionManager) : FlowCollector<GnssHealthData> {
    override suspend fun emit(data: GnssHealthData) {
        manager.latestGnss = data
    }
}
