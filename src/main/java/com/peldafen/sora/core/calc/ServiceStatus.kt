package com.peldafen.sora.core.calc

import com.peldafen.sora.core.data.ServiceKind

data class ServiceStatus(
    val kind: ServiceKind,
    val remaining: Int,            // jumps remaining, or days remaining (can be ≤ 0)
    val dueEpochMillis: Long?,     // due date for display, if any
    val level: GoStatus,           // GO / CAUTION / NO_GO
) {
    /**
     * Zero counts as overdue, though day-based services describe it as "Due today".
     */
    val overdue get() = remaining <= 0
    fun describe(): String = when {
        kind == ServiceKind.JUMPS && remaining > 0 -> "In $remaining jumps"
        // Jump-based services with zero remaining read "Overdue by 0 jumps".
        kind == ServiceKind.JUMPS -> "Overdue by ${-remaining} jumps"
        remaining > 0 -> "In $remaining days"
        remaining == 0 -> "Due today"
        else -> "Overdue by ${-remaining} days"
    }
}
