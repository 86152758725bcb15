/*
 * Routes heading samples into Compose state, storing each raw sample and folding its magnetic
 * degrees into a running smoothed heading.
 */
package com.peldafen.sora.ui.compass

import androidx.compose.runtime.MutableState

import com.peldafen.sora.core.calc.CompassMath
import com.peldafen.sora.core.sensors.HeadingSample

import kotlinx.coroutines.flow.FlowCollector

internal class CompassHeadingCollector(
    private val sampleState: MutableState<HeadingSample?>,
    private val smoothedState: MutableState<Double?>,
) : FlowCollector<HeadingSample> {
    override suspend fun emit(sample: HeadingSample) {
        sampleState.value = sample
        // Smoothing factor 0.18; the prior smoothed value, null until first set, feeds each step.
        smoothedState.value = CompassMath.smooth(smoothedState.value, sample.magneticDeg, 0.18)
    }
}
