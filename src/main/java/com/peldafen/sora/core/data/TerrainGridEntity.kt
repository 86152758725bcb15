package com.peldafen.sora.core.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A cached elevation grid around a drop zone. The payload is opaque JSON
 * keyed by dropzone id, one grid per dropzone.
 */
@Entity(
    tableName = "terrain_grids",
    indices = [Index("dzId", unique = true)],
)
/**
 * dzId is both the primary key and a unique index, so a second grid for one dropzone conflicts.
 */
data class TerrainGridEntity(
    @PrimaryKey val dzId: Long,
    val fetchedAt: Long,
    val json: String,
)
