package com.peldafen.sora.core.geo

/**
 * The selectable coordinate formats / datums, persisted by id, each with its display label.
 */
enum class CoordFormat(val label: String) {
    /**
     * Persisted ids are these constant names, so renaming a constant makes stored values fall back
     * to DD.
     */
    DD("Decimal degrees"),
    DMM("Degrees, decimal minutes"),
    DMS("Degrees, minutes, seconds"),
    UTM("UTM"),
    MGRS("MGRS"),
    USNG("USNG"),
    OSGB("British National Grid"),
    QTH("Maidenhead (QTH)"),
    ;

    companion object {
        /** Parse a persisted format id, defaulting to [DD] for anything unrecognised. */
        fun of(id: String): CoordFormat = entries.firstOrNull { it.name == id } ?: DD
    }
}
