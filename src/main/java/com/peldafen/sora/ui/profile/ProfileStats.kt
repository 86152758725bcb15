package com.peldafen.sora.ui.profile

import com.peldafen.sora.core.data.JumpEntity
import java.util.Calendar

/** Totals shown on the profile header, derived from the jump list. */
data class ProfileStats(
    val totalJumps: Int,         // larger of jumps.size and the highest jump number
    val loggedJumps: Int,        // jumps.size — count of logged jumps
    val freefallSeconds: Int,
    val canopySeconds: Int,
    val highestExitFt: Int?,
    val longestFreefallS: Int?,
    val fastestMps: Double?,
    val dropZones: Int,
    val thisYear: Int,
    val firstJumpAt: Long?,
) {
    companion object {
        /**
         * Compute stats from a jump list.
         *
         * @param nowMillis the reference epoch-millis used for the "this year" count. Defaults to
         *   the current wall-clock time.
         */
        fun of(jumps: List<JumpEntity>, nowMillis: Long = System.currentTimeMillis()): ProfileStats {
            // Calendar.getInstance uses the default time zone, so the "this year" boundary follows
            // the device setting.
            val cal = Calendar.getInstance()
            cal.timeInMillis = nowMillis
            val currentYear = cal.get(Calendar.YEAR)

            // An empty list gives zero counts and sums, and null for each maximum and for
            // firstJumpAt. Drop zone names are trimmed and lowercased, and blanks are skipped, so
            // " DZ " and "dz" count once.
            return ProfileStats(
                totalJumps = maxOf(jumps.size, jumps.maxOfOrNull { it.jumpNumber } ?: 0),
                loggedJumps = jumps.size,
                freefallSeconds = jumps.sumOf { it.freefallSeconds ?: 0 },
                canopySeconds = jumps.sumOf { it.canopySeconds ?: 0 },
                highestExitFt = jumps.mapNotNull { it.exitAltitudeFt }.maxOrNull(),
                longestFreefallS = jumps.mapNotNull { it.freefallSeconds }.maxOrNull(),
                fastestMps = jumps.mapNotNull { it.maxDescentRateMps }.maxOrNull(),
                dropZones = jumps.map { it.dzName.trim().lowercase() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .size,
                thisYear = jumps.count { yearOf(cal, it.startedAt) == currentYear },
                firstJumpAt = jumps.minOfOrNull { it.startedAt },
            )
        }

        /**
         * This overwrites the shared Calendar's time, so currentYear must be read before the first
         * call.
         */
        private fun yearOf(cal: Calendar, epochMillis: Long): Int {
            cal.timeInMillis = epochMillis
            return cal.get(Calendar.YEAR)
        }
    }
}
