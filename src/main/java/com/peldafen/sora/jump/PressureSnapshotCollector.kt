/*
 * Writes each strictly positive pressure reading into the shared snapshot; zero or negative
 * readings leave the previous value in place.
 */
package com.peldafen.sora.jump

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class PressureSnapshotCollector(private val snap: Ref.ObjectRef<SensorSnapshot>) : FlowCollector<Float> {
    override suspend fun emit(data: Float) {
        if (data > 0f) {
            snap.element = snap.element.copy(pressureHpa = data)
        }
    }
}
