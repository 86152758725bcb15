package com.peldafen.sora.core.places

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A folder that groups saved places. */
@Entity(tableName = "placemark_folders")
data class FolderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val visible: Boolean = true,                   // map-visibility toggle per folder
    val color: String = "#FF8A00",                 // hex color of the folder
    val createdAt: Long = System.currentTimeMillis()
)
