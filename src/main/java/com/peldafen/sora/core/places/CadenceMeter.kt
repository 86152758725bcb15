package com.peldafen.sora.core.places

/** Cadence from step-counter deltas over a sliding window (steps/min). UI-free. */
class CadenceMeter(private val windowMillis: Long = 30_000L) {
    private val samples = ArrayDeque<Pair<Long, Int>>() // (time ms, cumulative steps)

    fun add(timeMillis: Long, totalSteps: Int) {
        samples.addLast(timeMillis to totalSteps)
        // Trim, but always keep ≥2 samples so cadence stays computable (avoids null when gaps > window).
        while (samples.size > 2 && timeMillis - samples.first().first > windowMillis) samples.removeFirst()
    }

    /** Steps/min from the oldest sample up to the later of [nowMillis] and the newest sample;
     *  null if there are no samples or the span is < 10s. Clamped ≥0. */
    fun spm(nowMillis: Long): Double? {
        val oldest = samples.firstOrNull() ?: return null
        val newest = samples.last()
        // Measuring to now, not the newest sample, lets cadence fall when steps stop: oldest (0
        // ms, 0), newest (30000, 45), now 60000 gives 45 / 1 min = 45.
        val spanMin = (maxOf(nowMillis, newest.first) - oldest.first) / 60_000.0
        if (spanMin < 10.0 / 60.0) return null
        // A falling cumulative count yields 0, never negative.
        return ((newest.second - oldest.second).coerceAtLeast(0)) / spanMin
    }
}
