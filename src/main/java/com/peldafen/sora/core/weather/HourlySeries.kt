package com.peldafen.sora.core.weather

/** A column-oriented hourly forecast: one `times` axis plus named value series. */
data class HourlySeries(
    val times: List<Long>,
    val values: Map<String, List<Double?>>,
) {
    /**
     * Missing key or index gives null.
     */
    fun value(key: String, index: Int): Double? = values[key]?.getOrNull(index)

    /** Latest index whose time is at or before [epochSec], or 0 if there is none. */
    fun indexAt(epochSec: Long): Int {
        if (times.isEmpty()) return 0
        var i = 0
        // Last index with time <= epochSec wins: times [10,20,30] at 25 gives 1.
        for (k in times.indices) if (times[k] <= epochSec) i = k
        return i
    }

    companion object {
        val EMPTY = HourlySeries(emptyList(), emptyMap())
    }
}
