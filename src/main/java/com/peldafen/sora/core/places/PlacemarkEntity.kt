package com.peldafen.sora.core.places

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One marker / track / zone stored in SORA.
 *
 * [pointsJson] holds the geometry.
 */
@Entity(
    tableName = "placemarks",
    foreignKeys = [
        ForeignKey(
            entity = FolderEntity::class, parentColumns = ["id"], childColumns = ["folderId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("folderId")],
)
data class PlacemarkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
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
    @ColumnInfo(defaultValue = "1") val visible: Boolean = true,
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
