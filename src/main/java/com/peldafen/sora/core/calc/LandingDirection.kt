package com.peldafen.sora.core.calc

/** Wind resolved against a candidate landing heading. */
data class LandingDirection(
    val headingDeg: Int,         // landing course, 0..359 (runway direction flown)
    val headwindKt: Double,      // positive = wind opposing landing (preferred)
    val tailwindKt: Double,      // positive = tailwind component (worse)
    val crosswindKt: Double,     // magnitude, perpendicular
    val crosswindSide: CrosswindSide,
    val calm: Boolean,
)
