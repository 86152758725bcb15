package com.peldafen.sora.core.calc

/**
 * The user's altitude-source preference: barometer, GPS, terrain map, or AUTO to pick among them.
 */
enum class AltitudeSourceMode(val label: String, val help: String) {
    /**
     * of() matches the constant name, not the label, so renaming a constant makes saved
     * preferences read back as AUTO.
     */
    AUTO("Auto", "Barometer if the phone has one, else the terrain map while you're on the ground, else GPS"),
    BARO("Barometer", "Air pressure, calibrated to GPS / terrain (most responsive)"),
    GPS("GPS", "Satellite height, smoothed"),
    DEM("Terrain map", "Ground elevation under you from the terrain model (SRTM)"),
    ;

    companion object {
        /** Looks a mode up by its name; an unknown or null name falls back to AUTO. */
        fun of(id: String?) = entries.firstOrNull { it.name == id } ?: AUTO
    }
}
