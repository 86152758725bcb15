package com.peldafen.sora.core.calc

/** Wind speed display units. */
enum class SpeedUnit(val label: String) {
    /**
     * label is only the display suffix. No conversion factor is held here.
     */
    KNOTS("kt"), KMH("km/h"), MPH("mph"), MS("m/s");
}
