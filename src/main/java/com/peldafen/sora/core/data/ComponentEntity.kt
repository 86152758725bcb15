package com.peldafen.sora.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One component within a rig. */
@Entity(tableName = "components")
data class ComponentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val rigId: Long,
    val name: String,
    val serial: String = "",
    val manufactured: String = ""
)
