/*
 * Each row is a named area of one drop zone. Its kind is stored as an AreaKind name. The cascading
 * foreign key on dzId removes the rows when their drop zone is deleted.
 */
package com.peldafen.sora.core.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** A named polygon for a DZ — the vertices are kept as a JSON list. */
@Entity(
    tableName = "landing_areas",
    foreignKeys = [
        ForeignKey(
            entity = DropZoneEntity::class, parentColumns = ["id"], childColumns = ["dzId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("dzId")],
)
data class LandingAreaEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val dzId: Long,
    val name: String,
    val kind: String = AreaKind.LANDING.name,
    val pointsJson: String,
) {
    /**
     * Turns kind back into an AreaKind. A string that names no constant gives LANDING instead of
     * letting valueOf throw.
     */
    val areaKind: AreaKind get() = runCatching { AreaKind.valueOf(kind) }.getOrDefault(AreaKind.LANDING)
}
