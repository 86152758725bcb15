package com.peldafen.sora.core.plan

enum class TimeModel(val label: String, val help: String) {
    /** Alpine clubs' standard planning figure. */
    DIN("DIN 33466", "Alpine clubs' standard: 4 km/h, 300 m/h up, 500 m/h down"),

    /** Speed from the slope of every section. */
    TOBLER("Tobler", "Speed from the slope of every section"),

    /** 5 km/h plus 1 h per 600 m up, Langmuir's corrections on the descent. */
    NAISMITH("Naismith", "5 km/h + 1 h per 600 m up, Langmuir's descent corrections");

    companion object {
        /**
         * Exact, case-sensitive match on the enum name, not the label; null or any unmatched name
         * gives DIN.
         */
        fun of(name: String?) = entries.firstOrNull { it.name == name } ?: DIN
    }
}
