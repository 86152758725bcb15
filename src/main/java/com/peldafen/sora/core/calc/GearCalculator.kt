package com.peldafen.sora.core.calc

import com.peldafen.sora.core.data.ServiceKind
import java.util.concurrent.TimeUnit

object GearCalculator {
    const val DAYS_WARNING = 28    // <=28 days remaining  => CAUTION
    const val JUMPS_WARNING = 10   // <=10 jumps remaining => CAUTION

    fun status(
        kind: ServiceKind,
        interval: Int,
        lastServiceJumpCount: Int,
        lastServiceDateMillis: Long?,
        currentJumpCount: Int,
        nowMillis: Long,
    ): ServiceStatus = when (kind) {
        ServiceKind.JUMPS -> {
            // This goes negative once overdue. For example, interval 500, last service at 1200 and
            // current 1690 gives 10, which is CAUTION.
            val remaining = interval - (currentJumpCount - lastServiceJumpCount)
            ServiceStatus(kind, remaining, null, levelFor(remaining, JUMPS_WARNING))
        }
        ServiceKind.DAYS -> {
            // A date-kind item with no recorded service counts its interval from "now" (fresh item) → due
            // in a full interval rather than immediately.
            val base = lastServiceDateMillis ?: nowMillis
            val dueAt = base + TimeUnit.DAYS.toMillis(interval.toLong())
            // ceil counts a part day as a whole one: 1.2 days left gives 2. When overdue, −0.5
            // rounds to 0, which is NO_GO.
            val daysRemaining = kotlin.math.ceil((dueAt - nowMillis).toDouble() / TimeUnit.DAYS.toMillis(1)).toInt()
            ServiceStatus(kind, daysRemaining, dueAt, levelFor(daysRemaining, DAYS_WARNING))
        }
    }

    /**
     * Exactly 0 remaining is NO_GO. Exactly the warning value is CAUTION.
     */
    private fun levelFor(remaining: Int, warning: Int): GoStatus = when {
        remaining <= 0 -> GoStatus.NO_GO
        remaining <= warning -> GoStatus.CAUTION
        else -> GoStatus.GO
    }
}
