package com.peldafen.sora.core.places

/**
 * What the user was doing while recording.
 */
enum class TrackActivity(val label: String, val emoji: String, val onFoot: Boolean) {
    /**
     * The onFoot flag is true for STILL as well as the walking modes.
     */
    WALK("Walking", "🚶", true),
    RUN("Running", "🏃", true),
    HIKE("Hiking", "🥾", true),
    CYCLE("Cycling", "🚴", false),
    DRIVE("Driving", "🚗", false),
    FLY("Flying", "✈️", false),

    /** No motion detected. */
    STILL("Stopped", "⏸", true);

    companion object {
        /** The modes a user can pick from (excludes [STILL]). */
        val choosable: List<TrackActivity> = listOf(WALK, RUN, HIKE, CYCLE, DRIVE, FLY)
        /**
         * Matches the constant name exactly, case included; a null or unknown name gives null
         * rather than a default.
         */
        fun of(name: String?): TrackActivity? = entries.firstOrNull { it.name == name }
    }
}
