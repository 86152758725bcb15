/*
 * Summarises logged jumps: compute drops drafts, then derives totals, rolling-window counts,
 * personal bests and per-year, drop zone, aircraft and rig breakdowns from the rest. Rig ids
 * become names through the supplied map. nowMillis anchors the windows, but daysSinceLastJump
 * reads the live clock.
 */
package com.peldafen.sora.core.calc

import com.peldafen.sora.core.data.JumpEntity
import java.util.Calendar
import java.util.concurrent.TimeUnit

data class LogStats(
    val totalJumps: Int,
    val totalFreefallSeconds: Int,
    val cutaways: Int,
    val last30Days: Int,
    val last90Days: Int,
    val last180Days: Int,
    val highestExitFt: Int?,
    val longestFreefallSeconds: Int?,
    val bestLandingM: Double?,
    val lastJumpAt: Long?,
    val byYear: List<Pair<String, Int>>,
    val byDz: List<Pair<String, Int>>,
    val byAircraft: List<Pair<String, Int>>,
    val byRig: List<Pair<String, Int>>,
) {
    /**
     * Whole days since the last jump, truncated, so a jump 36 hours ago gives 1; null when there
     * are no non-draft jumps.
     */
    val daysSinceLastJump: Int? get() = lastJumpAt?.let {
        ((System.currentTimeMillis() - it) / java.util.concurrent.TimeUnit.DAYS.toMillis(1)).toInt()
    }

    companion object {
        /** Compute stats from already-loaded jumps, ignoring drafts. */
        fun compute(
            jumps: List<JumpEntity>,
            rigNames: Map<Long, String>,
            nowMillis: Long = System.currentTimeMillis(),
        ): LogStats {
            val real = jumps.filterNot { it.isDraft }
            // One Calendar in the default time zone is reused and overwritten by each year() call.
            val cal = Calendar.getInstance()
            fun within(days: Int) = real.count {
                // The bound is inclusive, so a jump exactly 30 days before nowMillis still counts,
                // and a future-dated jump gives a negative gap and is always counted.
                nowMillis - it.startedAt <= TimeUnit.DAYS.toMillis(days.toLong())
            }
            fun year(ts: Long): String {
                cal.timeInMillis = ts
                return cal.get(Calendar.YEAR).toString()
            }
            // Each pair is a key and its jump count, with the most frequent key first.
            fun breakdown(key: (JumpEntity) -> String) = real.groupingBy(key).eachCount()
                .toList().sortedByDescending { (_, c) -> c }

            // Each best is null when no jump records that value, and bestLandingM keeps the
            // smallest distance. byYear sorts year strings newest first. A rigId that is null or
            // absent from rigNames is counted as "No rig".
            return LogStats(
                totalJumps = real.size,
                totalFreefallSeconds = real.sumOf { it.freefallSeconds ?: 0 },
                cutaways = real.count { it.cutaway },
                last30Days = within(30),
                last90Days = within(90),
                last180Days = within(180),
                highestExitFt = real.mapNotNull { it.exitAltitudeFt }.maxOrNull(),
                longestFreefallSeconds = real.mapNotNull { it.freefallSeconds }.maxOrNull(),
                bestLandingM = real.mapNotNull { it.distanceToTargetM }.minOrNull(),
                lastJumpAt = real.maxOfOrNull { it.startedAt },
                byYear = real.groupingBy { year(it.startedAt) }.eachCount()
                    .toList().sortedByDescending { it.first },
                byDz = breakdown { it.dzName.ifBlank { "Unknown DZ" } },
                byAircraft = breakdown { it.aircraft.ifBlank { "Unknown aircraft" } },
                byRig = breakdown { (it.rigId?.let(rigNames::get)) ?: "No rig" },
            )
        }
    }
}
