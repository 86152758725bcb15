/*
 * Collects the manager's pressure flow into the shared snapshot, suspending until that flow
 * completes.
 */
package com.peldafen.sora.jump

import kotlin.jvm.internal.Ref

internal class PressureSensorCheck(private val manager: JumpSessionManager, private val snap: Ref.ObjectRef<SensorSnapshot>) {
    suspend operator fun invoke() {
        manager.sensors.pressureRepository.pressureFlow().collect(PressureSnapshotCollector(snap))
    }
}
