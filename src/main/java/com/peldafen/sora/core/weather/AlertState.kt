/*
 * Holds the last alert window key, status, up/down notification times and dzId as one serializable
 * record.
 */
package com.peldafen.sora.core.weather

import com.peldafen.sora.core.calc.GoStatus
import kotlinx.serialization.Serializable

/**
 * Every field has a default (null or 0L), so kotlinx.serialization can decode input that omits any
 * of them.
 */
@Serializable
data class AlertState(
    val lastWindowKey: String? = null,
    val lastStatus: GoStatus? = null,
    val lastUpNotifiedAt: Long = 0L,
    val lastDownNotifiedAt: Long = 0L,
    val dzId: Long? = null,
)
