package com.peldafen.sora.core.calc

/**
 * Canopy glide performance. [airspeedMps] is through-the-air speed and [descentMps] the sink
 * rate. [learned] marks values learned from the user's own canopy flights rather than defaults.
 */
data class CanopyModel(val airspeedMps: Double, val descentMps: Double, val learned: Boolean = false) {
    /**
     * Zero or negative sink reports 0 instead of dividing; e.g. 10/5 gives 2.
     */
    val glideRatio: Double get() = if (descentMps <= 0.0) 0.0 else airspeedMps / descentMps
}
