package com.peldafen.sora.core.plan

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/** The route detail's daylight warnings: a start before dawn, an arrival after sunset or after dark. */
class DaylightTest {
    @Test
    fun aDepartureTooLateForTheLightIsFlagged() {
        val zone = ZoneId.of("Europe/Vienna")
        val tz = { t: Long -> zone.rules.getOffset(Instant.ofEpochMilli(t)).totalSeconds }
        fun at(h: Int, m: Int) = ZonedDateTime.of(2024, 6, 21, h, m, 0, 0, zone).toInstant().toEpochMilli()
        val hour = 3600.0
        val late = Daylight.check(at(21, 30), hour, PlanFixtures.HUT, PlanFixtures.SUMMIT, tz)
        assertTrue(late.arrivesAfterSunset)
        assertTrue(late.arrivesAfterDark)
        // Finishing shortly after midnight is still after that evening's sunset and dusk.
        val pastMidnight = Daylight.check(at(23, 0), 2 * hour, PlanFixtures.HUT, PlanFixtures.SUMMIT, tz)
        assertTrue(pastMidnight.arrivesAfterSunset)
        assertTrue(pastMidnight.arrivesAfterDark)
        val day = Daylight.check(at(8, 0), hour, PlanFixtures.HUT, PlanFixtures.SUMMIT, tz)
        assertFalse(day.startsBeforeDawn || day.arrivesAfterSunset || day.arrivesAfterDark)
        assertTrue(Daylight.check(at(3, 0), hour, PlanFixtures.HUT, PlanFixtures.SUMMIT, tz).startsBeforeDawn)
    }
}
