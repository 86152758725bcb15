package com.peldafen.sora.core.calc

/**
 * How altitudes are shown; [label] is the unit suffix.
 */
enum class AltitudeUnit(val label: String) {
    /**
     * Only the display suffix is kept here; no conversion factor is stored.
     */
    FEET("ft"),
    METERS("m");
}
