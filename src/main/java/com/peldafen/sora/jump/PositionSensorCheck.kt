/*
 * Collects the manager's position flow into the shared snapshot, suspending until that flow
 * completes.
 */
package com.peldafen.sora.jump

import kotlin.jvm.internal.Ref

internal class PositionSensorCheck(private val manager: JumpSessionManager, private val snap: Ref.ObjectRef<SensorSnapshot>) {
    suspend operator fun invoke() {
        manager.sensors.locationRepository.positionFlow().collect(PositionSnapshotCollector(snap))
    }
}
