/*
 * Describes one track_points row, a timestamped position and motion sample tied by jumpId to a
 * JumpEntity id. Deleting a jump cascades to its points. The jumpId index backs per-jump lookups,
 * and id 0 means the database assigns the key.
 */
package com.peldafen.sora.core.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "track_points",
    foreignKeys = [
        ForeignKey(
            entity = JumpEntity::class, parentColumns = ["id"], childColumns = ["jumpId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("jumpId")],
)
data class TrackPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val jumpId: Long,
    val timeMillis: Long,
    val latitude: Double,
    val longitude: Double,
    /** Null when no GPS altitude is available. */
    val gpsAltitudeMslM: Double?,
    val aglM: Double,
    val verticalSpeedMps: Double,
    val groundSpeedMps: Double,
    /** Fall phase. */
    val phase: String,
)
