package com.peldafen.sora.core.places

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved map workspace: a named snapshot of the map set-up, kept as opaque JSON in [configJson]
 * (the map screen encodes and decodes it).
 */
@Entity(tableName = "workspaces")
data class WorkspaceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val configJson: String,
    val createdAt: Long = System.currentTimeMillis(),
)
