package com.peldafen.sora.core.weather

/**
 * Selectable forecast models. [id] is the model identifier, [label] its display name.
 */
enum class WeatherModel(val id: String, val label: String) {
    BEST_MATCH("best_match", "Best match"),
    GFS("gfs_seamless", "GFS"),
    ECMWF("ecmwf_ifs025", "ECMWF IFS"),
    ICON("icon_seamless", "ICON");

    companion object {
        /**
         * Unknown or stale ids fall back to BEST_MATCH instead of throwing.
         */
        fun fromId(id: String): WeatherModel = entries.firstOrNull { it.id == id } ?: BEST_MATCH
    }
}
