package com.peldafen.sora.core.weather

import com.peldafen.sora.core.calc.GoStatus

/**
 * Pure (Android-free, unit-testable) alert logic. The caller supplies "now"
 * and a persisted [AlertState]; the result is the alerts to fire plus the
 * updated state.
 */
object WeatherAlerts {

    /** One alert per DZ-status transition at most per 2 hours. */
    const val CHANGE_COOLDOWN_MS = 2 * 60 * 60_000L

    /** "Tomorrow looks flyable" fires in the evening window (local time). */
    const val EVENING_HOUR = 17          // from 17:00 local
    const val LATEST_EVENING_HOUR = 22   // never later than 22:00 local

    fun evaluate(
        c: DzConditions,
        nowMillis: Long,
        state: AlertState,
        windowAlerts: Boolean,
        changeAlerts: Boolean,
    ): Pair<List<WeatherAlert>, AlertState> {
        val alerts = mutableListOf<WeatherAlert>()
        val offset = c.forecast.utcOffsetSeconds

        // Forget notification memory for a different DZ (no spurious
        // transitions when the selected DZ changes).
        val s = if (state.dzId != c.dz.id) AlertState(dzId = c.dz.id) else state

        // mod keeps the result in 0..86399 even before the epoch. For example, 16:30 UTC with
        // offset 3600 gives hour 17.
        val localHourNow = (nowMillis / 1000 + offset).mod(86_400L) / 3600

        // ---- Daily window alert (evening, once per local day) ------------
        var s2 = s
        // Runs from 17:00 to 22:59 local, because the upper bound is 23 exclusive.
        if (windowAlerts && localHourNow in EVENING_HOUR until LATEST_EVENING_HOUR + 1) {
            // The key names the DZ and tomorrow's local day, so each DZ gets at most one window
            // alert per target day.
            val windowKey = "${c.dz.id}:${localDay(nowMillis / 1000, offset) + 1}"
            if (s2.lastWindowKey != windowKey) {
                tomorrowWindow(c.hours, nowMillis, offset)?.let { block ->
                    val winds = block.mapNotNull { it.hour.windSpeedKt }
                    val gusts = block.mapNotNull { it.hour.windGustKt }
                    val detail = buildString {
                        if (winds.isNotEmpty()) {
                            append("wind ${winds.min().toInt()}–${winds.max().toInt()} kt")
                        }
                        gusts.maxOrNull()?.let {
                            if (isNotEmpty()) append(" · ")
                            append("gusts to ${it.toInt()} kt")
                        }
                    }
                    alerts += WeatherAlert.TomorrowWindow(
                        dzName = c.dz.name,
                        startSec = block.first().hour.timeEpochSec,
                        endSec = block.last().hour.timeEpochSec + 3600,
                        utcOffsetSeconds = offset,
                        detail = detail,
                    )
                    // The key is stored only when a block was found, so later checks the same
                    // evening can still fire.
                    s2 = s2.copy(lastWindowKey = windowKey)
                }
            }
        }

        // ---- Status-change alerts (daylight hours only, with cooldown) ----
        val nowStatus = c.goNoGo.status
        val nowVerdict = c.hours.getOrNull(c.currentHourIndex(nowMillis))
        // With no verdict for the current hour, daylight is assumed.
        val daylight = nowVerdict?.daylight ?: true

        val last = s2.lastStatus
        // A null or UNKNOWN previous status never alerts; it is only recorded below.
        if (changeAlerts && daylight && last != null &&
            last != GoStatus.UNKNOWN && nowStatus != GoStatus.UNKNOWN && last != nowStatus
        ) {
            val nowGo = nowStatus == GoStatus.GO
            // Each direction has its own cooldown. A GO alert does not hold back a NO GO alert 30
            // minutes later, but it does hold back another GO alert for 2 hours.
            val toward = if (nowGo) s2.lastUpNotifiedAt else s2.lastDownNotifiedAt
            if ((nowGo || nowStatus == GoStatus.NO_GO) &&
                nowMillis - toward >= CHANGE_COOLDOWN_MS
            ) {
                alerts += WeatherAlert.StatusChanged(
                    dzName = c.dz.name,
                    nowGo = nowGo,
                    reason = c.goNoGo.reasons.firstOrNull().orEmpty(),
                )
                s2 = if (nowGo) s2.copy(lastUpNotifiedAt = nowMillis)
                     else s2.copy(lastDownNotifiedAt = nowMillis)
            }
        }

        // UNKNOWN keeps the last known status, so GO → UNKNOWN → NO_GO is still compared against
        // GO.
        if (nowStatus != GoStatus.UNKNOWN) s2 = s2.copy(lastStatus = nowStatus)
        return alerts to s2
    }

    /**
     * The best flyable block on the *local* calendar day after today:
     * longest run of consecutive daylight GO hours ≥ [minHours].
     */
    fun tomorrowWindow(
        hours: List<HourVerdict>,
        nowMillis: Long,
        utcOffsetSeconds: Int,
        minHours: Int = 2,
    ): List<HourVerdict>? {
        val tomorrowDay = localDay(nowMillis / 1000, utcOffsetSeconds) + 1
        val day = hours.filter {
            localDay(it.hour.timeEpochSec, utcOffsetSeconds) == tomorrowDay
        }
        var best: List<HourVerdict> = emptyList()
        var run = mutableListOf<HourVerdict>()
        for (h in day) {
            // Only an exact 3600 s step continues a run; a missing hour starts a new one.
            val contiguous = run.isEmpty() ||
                h.hour.timeEpochSec - run.last().hour.timeEpochSec == 3600L
            if (h.status == GoStatus.GO && h.daylight && contiguous) {
                run += h
            } else {
                // The strict comparison keeps the earliest block when two are the same length.
                if (run.size > best.size) best = run
                run = if (h.status == GoStatus.GO && h.daylight) mutableListOf(h) else mutableListOf()
            }
        }
        if (run.size > best.size) best = run
        return best.takeIf { it.size >= minHours }
    }

    /** Day number in the DZ's local time (floor division handles pre-epoch). */
    private fun localDay(epochSec: Long, utcOffsetSeconds: Int): Long =
        Math.floorDiv(epochSec + utcOffsetSeconds, 86_400L)
}
