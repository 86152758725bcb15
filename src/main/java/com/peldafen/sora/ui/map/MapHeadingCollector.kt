/*
 * Smooths compass heading samples and publishes them, rate-limited, to a Compose produceState
 * value; caller-owned Ref holders keep the running heading and the last publish time between
 * emits.
 */
package com.peldafen.sora.ui.map

import android.os.SystemClock
import androidx.compose.runtime.ProduceStateScope
import com.peldafen.sora.core.calc.CompassMath
import com.peldafen.sora.core.sensors.HeadingSample
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class MapHeadingCollector(
    private val smooth: Ref.ObjectRef<Double?>,
    private val last: Ref.LongRef,
    private val produceScope: ProduceStateScope<Double?>,
) : FlowCollector<HeadingSample> {
    override suspend fun emit(sample: HeadingSample) {
        // Smoothing runs on every sample, even unpublished ones, so the running value keeps up
        // with the readings.
        smooth.element = CompassMath.smooth(smooth.element, sample.magneticDeg, 0.2)
        val now = SystemClock.uptimeMillis()
        // Publish the smoothed heading at most every 250 ms
        if (now - last.element > 250) {
            last.element = now
            produceScope.value = smooth.element
        }
    }
}
