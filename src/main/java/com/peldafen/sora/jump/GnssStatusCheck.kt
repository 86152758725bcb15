/*
 * Collects the manager's GNSS status flow into the shared snapshot, suspending until that flow
 * completes.
 */
package com.peldafen.sora.jump

import kotlin.jvm.internal.Ref

internal class GnssStatusCheck(private val manager: JumpSessionManager, private val snap: Ref.ObjectRef<SensorSnapshot>) {
    suspend operator fun invoke() {
        manager.sensors.locationRepository.gnssStatusFlow().collect(GnssSnapshotCollector(snap))
    }
}
