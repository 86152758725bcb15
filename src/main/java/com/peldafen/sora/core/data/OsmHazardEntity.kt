/*
 * Each row is one hazard shape of a drop zone. Its vertices are JSON text and its kind is a
 * HazardKind name. Deleting the drop zone deletes its rows through the cascading dzId key.
 */
package com.peldafen.sora.core.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** A cached OpenStreetMap hazard geometry for a DZ. */
@Entity(
    tableName = "osm_hazards",
    foreignKeys = [
        ForeignKey(
            entity = DropZoneEntity::class, parentColumns = ["id"], childColumns = ["dzId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("dzId")],
)
data class OsmHazardEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val dzId: Long,
    val kind: String,
    val name: String,
    val closed: Boolean,
    val pointsJson: String,
    val fetchedAt: Long,
) {
    /**
     * An unrecognised kind string maps to POWER_LINE instead of throwing from valueOf.
     */
    val hazardKind: HazardKind get() = runCatching { HazardKind.valueOf(kind) }.getOrDefault(HazardKind.POWER_LINE)
}
