/*
 * Copies fix status and accuracies from each position sample into the shared snapshot.
 */
package com.peldafen.sora.jump

import com.peldafen.sora.core.sensors.PositionData

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class PositionSnapshotCollector(private val snap: Ref.ObjectRef<SensorSnapshot>) : FlowCollector<PositionData> {
    override suspend fun emit(data: PositionData) {
        snap.element = snap.element.copy(
            fix = data.hasFix, accuracyM = data.accuracyM, verticalAccuracyM = data.verticalAccuracyM,
            mslM = if (data.hasFix) data.altitudeMslMeters else null
        )
    }
}
