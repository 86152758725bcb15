package com.peldafen.sora.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A cached elevation grid around a drop zone. The payload is opaque JSON
 * keyed by dropzone id, one grid per dropzone: dzId is the primary key, so a second grid for
 * one dropzone conflicts.
 */
@Entity(tableName = "terrain_grids")
data class TerrainGridEntity(
    @PrimaryKey val dzId: Long,
    val fetchedAt: Long,
    val json: String,
)
