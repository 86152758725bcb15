package com.peldafen.sora.core.places

import kotlin.math.sqrt

/**
 * Step detection from raw accelerometer samples, for phones without a step sensor. UI-free.
 *
 * The acceleration magnitude minus gravity is low-passed, and a step is one rise of that signal
 * above [thresholdMps2] after it fell back below half of it; steps closer than [minStepMillis]
 * are ignored, as nobody walks faster than about 5 steps a second.
 */
class AccelStepDetector(
    private val thresholdMps2: Float = 1.2f,
    private val minStepMillis: Long = 250L,
) {
    /** Steps detected since this detector was created. */
    var steps: Int = 0
        private set

    private var smoothed = 0f
    private var armed = true
    private var lastStepAt = Long.MIN_VALUE / 2

    /** Feeds one sample (m/s² per axis); returns true when it completes a step. */
    fun add(timeMillis: Long, x: Float, y: Float, z: Float): Boolean {
        val dynamic = sqrt(x * x + y * y + z * z) - GRAVITY
        // Weight 0.3 keeps the walking bounce (about 2 Hz) and drops hand jitter.
        smoothed += (dynamic - smoothed) * 0.3f
        if (!armed) {
            // Re-arm only once the bounce has come back down, so one peak counts once.
            if (smoothed < thresholdMps2 / 2) armed = true
            return false
        }
        if (smoothed > thresholdMps2 && timeMillis - lastStepAt >= minStepMillis) {
            armed = false
            lastStepAt = timeMillis
            steps++
            return true
        }
        return false
    }

    private companion object {
        const val GRAVITY = 9.80665f
    }
}
