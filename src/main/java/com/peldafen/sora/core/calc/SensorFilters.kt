package com.peldafen.sora.core.calc

/** Small numeric filters over sensor sample windows. */
object SensorFilters {
    /**
     * Least-squares slope of (time s, value) samples, in value units per second: a window of
     * barometric heights gives the vertical speed. Fewer than two samples, or samples all at one
     * time, give 0.
     */
    fun linearRegressionSlope(samples: List<Pair<Double, Float>>): Double {
        if (samples.size < 2) return 0.0
        val meanT = samples.sumOf { it.first } / samples.size
        val meanV = samples.sumOf { it.second.toDouble() } / samples.size
        var num = 0.0
        var den = 0.0
        for ((t, v) in samples) {
            val dt = t - meanT
            num += dt * (v - meanV)
            den += dt * dt
        }
        return if (den == 0.0) 0.0 else num / den
    }
}
