package com.peldafen.sora.core.places

/**
 * One marker / track / zone stored in SORA.
 *
 * [pointsJson] holds the geometry.
 */
data class PlacemarkEntity(
    val id: Long = 0,
    val folderId: Long,
    /** [PlaceType] name. */
    val type: String,
    val name: String,
    val description: String = "",
    /** Colour as a hex string. */
    val color: String = "#FF8A00",
    val pointsJson: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val alertRadiusM: Double? = null,
    val visible: Boolean = true,
    /** [TrackActivity] name, see [trackActivity]. */
    val activity: String? = null,
    val steps: Int? = null,
    val statsJson: String? = null,
    /** Path of an attached photo, or null. */
    val photoPath: String? = null,
    val planJson: String? = null
) {
    /**
     * An unknown or misspelled type name falls back to WAYPOINT instead of throwing, so a bad row
     * still loads. This and the getters below have no backing field, so they re-parse on every
     * access.
     */
    val placeType: PlaceType get() = runCatching { PlaceType.valueOf(type) }.getOrDefault(PlaceType.WAYPOINT)

    /** See [activity]. */
    val trackActivity: TrackActivity? get() = TrackActivity.of(activity)

    /** See [statsJson]. */
    val extraStats: TrackExtraStats? get() = TrackExtraStats.decode(statsJson)
}
