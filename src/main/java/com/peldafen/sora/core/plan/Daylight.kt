package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.SunTimes

/**
 * Derives the daylight picture of a ride from the sun times at its start and end.
 */
object Daylight {
    /**
     * Builds the daylight check for a ride starting at [startMillis] and lasting [durationS].
     *
     * @param start     where the ride starts; its day's sun times define the dawn/sunrise checks.
     * @param end       where it finishes; its day's sun times define the dusk/sunset checks.
     * @param tzOffsetSeconds resolves a wall-clock offset for an instant. Must be the value in
     *                  force *at that instant* — not one offset applied to both — or a ride
     *                  crossing a DST transition is measured against the wrong day.
     */
    fun check(
        startMillis: Long,
        durationS: Double,
        start: GeoPoint,
        end: GeoPoint,
        tzOffsetSeconds: (Long) -> Int,
    ): DaylightCheck {
        // Fractional milliseconds are truncated: 5400.7 s gives 5,400,700 ms.
        val finishMillis = startMillis + (durationS * 1000).toLong()
        val startDay = SunTimes.of(start.lat, start.lon, startMillis, tzOffsetSeconds(startMillis))
        // Sun times come from the finish instant's own day and offset; a finish after midnight but
        // before that day's sunrise is checked against the start day's sunset and dusk instead.
        val finishDay = SunTimes.of(end.lat, end.lon, finishMillis, tzOffsetSeconds(finishMillis))
        val endDay =
            if (finishDay.sunrise != null && finishMillis < finishDay.sunrise) {
                SunTimes.of(end.lat, end.lon, startMillis, tzOffsetSeconds(startMillis))
            } else {
                finishDay
            }

        // A null dawn or sunset, or a polar day, leaves the flag false.
        val startsBeforeDawn =
            !startDay.polarDay && startDay.civilDawn != null && startMillis < startDay.civilDawn
        val arrivesAfterSunset =
            !endDay.polarDay && endDay.sunset != null && finishMillis > endDay.sunset
        // Use proper civil dusk when we have it; fall back to actual darkness otherwise. Skipped
        // under a midnight sun: there is no dusk to reach.
        val arrivesAfterDark =
            !endDay.polarDay &&
                (endDay.civilDusk == null || finishMillis > endDay.civilDusk) &&
                !endDay.isDaylight(finishMillis)

        // Sunrise comes from the start day; sunset and dusk come from the finish day.
        return DaylightCheck(
            start = startMillis,
            arrival = finishMillis,
            sunrise = startDay.sunrise,
            sunset = endDay.sunset,
            dusk = endDay.civilDusk,
            startsBeforeDawn = startsBeforeDawn,
            arrivesAfterSunset = arrivesAfterSunset,
            arrivesAfterDark = arrivesAfterDark,
        )
    }
}
