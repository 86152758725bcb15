/*
 * Room entity for one rig component; each row links to its rig by rigId, which is indexed, and is
 * declared to be deleted along with that rig.
 */
package com.peldafen.sora.core.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** One component within a rig. */
@Entity(
    tableName = "rig_components",
    foreignKeys = [
        ForeignKey(
            entity = RigEntity::class, parentColumns = ["id"], childColumns = ["rigId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("rigId")],
)
/**
 * The default id of 0 lets Room assign a new key on insert.
 */
data class ComponentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val rigId: Long,
    val name: String,
    val serial: String = "",
    val manufactured: String = ""
)
