package com.peldafen.sora.core.calc

/** Distance unit with its display label. */
enum class DistanceUnit(val label: String) { AUTO("Auto"), KM("km"), MI("mi"), NM("NM") }
