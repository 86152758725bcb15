/*
 * Replaces the shared snapshot with a copy carrying each incoming GNSS health sample, so the last
 * sample wins.
 */
package com.peldafen.sora.jump

import com.peldafen.sora.core.sensors.GnssHealthData

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class GnssSnapshotCollector(private val snap: Ref.ObjectRef<SensorSnapshot>) : FlowCollector<GnssHealthData> {
    override suspend fun emit(data: GnssHealthData) {
        snap.element = snap.element.copy(gnss = data)
    }
}
