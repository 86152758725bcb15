package com.peldafen.sora.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Sizes are whole square feet, and the text fields default to empty strings rather than null.
 */
@Entity(tableName = "rigs")
data class RigEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val container: String = "",
    val mainCanopy: String = "",
    val mainSizeSqft: Int = 0,
    val reserveCanopy: String = "",
    val reserveSizeSqft: Int = 0,
    val aadType: String = "",
    val notes: String = "",
    val archived: Boolean = false,
    val isActive: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
