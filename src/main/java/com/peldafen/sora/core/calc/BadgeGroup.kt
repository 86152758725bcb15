package com.peldafen.sora.core.calc

/** Badge category; [label] is the display string for the group. */
enum class BadgeGroup(val label: String) {
    /**
     * Each Badge carries exactly one group; label is only display text.
     */
    JUMPS("Jumps"),
    FREEFALL("Freefall"),
    CANOPY("Canopy"),
    ALTITUDE("Altitude"),
    SPEED("Speed"),
    ACCURACY("Accuracy"),
    EXPLORER("Explorer"),
    FIRSTS("Firsts"),
    ON_FOOT("On foot"),
}
