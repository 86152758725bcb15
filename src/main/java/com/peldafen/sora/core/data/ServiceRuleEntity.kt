package com.peldafen.sora.core.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A per-rig service rule. Tracks the interval and the jump count and date
 * of the last service.
 */
@Entity(
    tableName = "service_rules",
    foreignKeys = [
        ForeignKey(
            entity = RigEntity::class, parentColumns = ["id"], childColumns = ["rigId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("rigId")],
)
/**
 * kind stays a plain String so an unrecognised stored value still loads, and serviceKind then
 * reads it as DAYS. interval counts jumps or days to match.
 */
data class ServiceRuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val rigId: Long,
    val label: String, // e.g. "Reserve repack", "AAD service"
    val kind: String = "DAYS", // ServiceKind.name as stored
    val interval: Int, // number of jumps or days
    val lastServiceJumpCount: Int = 0,
    val lastServiceDate: Long? = null,
) {
    /** Typed view of the stored kind; falls back to DAYS for unknown values. */
    val serviceKind: ServiceKind
        get() = runCatching { ServiceKind.valueOf(kind) }.getOrDefault(ServiceKind.DAYS)
}
