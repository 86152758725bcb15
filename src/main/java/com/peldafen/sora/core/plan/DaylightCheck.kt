package com.peldafen.sora.core.plan

/**
 * The plan's daylight picture — whether the ride runs out of light.
 */
data class DaylightCheck(
    val start: Long,
    val arrival: Long,
    val sunrise: Long?,
    val sunset: Long?,
    val dusk: Long?,
    /** Leaving before dawn — the first stretch is a night ride. */
    val startsBeforeDawn: Boolean,
    /** Reaching the end after sunset. */
    val arrivesAfterSunset: Boolean,
    /** Ending the ride in actual darkness (after civil dusk). */
    val arrivesAfterDark: Boolean,
)
