package com.peldafen.sora.core.data

/** Hazard categories with their display labels. */
enum class HazardKind(val label: String) {
    /**
     * Labels are display text for each category.
     */
    POWER_LINE("Power line"),
    WATER("Water"),
}
