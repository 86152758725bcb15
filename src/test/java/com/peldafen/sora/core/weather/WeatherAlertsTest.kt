/*
 * Tests WeatherAlerts.evaluate and WeatherAlerts.tomorrowWindow. Status-change alerts use real
 * conditions built once from the Open-Meteo stub. The test swaps in an overall verdict and passes
 * the AlertState returned by each call into the next, so cooldowns and drop-zone tracking carry
 * over. The window test builds 24 hourly verdicts for the next UTC day by hand.
 */
package com.peldafen.sora.core.weather

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.calc.GoNoGoResult
import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.stubs.OpenMeteoStub
import com.peldafen.sora.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class WeatherAlertsTest {
    /**
     * Read once per test instance; every alert time below is an offset from it.
     */
    private val now = System.currentTimeMillis()

    /** Real conditions for a drop zone, every hour taken as daylight. */
    private val conditions: DzConditions = run {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val zones = MemoryDropZones()
        val repo = ConditionsRepository(context, MemoryWeatherCache(), zones)
        // The stub server is only needed while the cache is filled, and it closes when use ends.
        StubServer().route(OpenMeteoStub.HOST, OpenMeteoStub().put(forecastPoint(50.97, -0.19))).start().use {
            runBlocking {
                val dz = zones.get(zones.insert(DropZoneEntity(name = "Weald", latitude = 50.97, longitude = -0.19, elevationM = 40.0)))!!
                repo.refresh(dz, WeatherModel.BEST_MATCH)
                val c = ConditionsRepository.build(dz, repo.cached(dz.id)!!, Settings(), now)!!
                c.copy(hours = c.hours.map { it.copy(daylight = true) })
            }
        }
    }

    /**
     * Replaces only the overall verdict; the hourly verdicts are left as they are.
     */
    private fun with(status: GoStatus) = conditions.copy(goNoGo = GoNoGoResult(status, listOf("$status reason")))

    /**
     * Window alerts are turned off, so only status-change alerts appear. The call returns the
     * alerts and the state to pass on.
     */
    private fun changes(c: DzConditions, at: Long, state: AlertState) =
        WeatherAlerts.evaluate(c, at, state, windowAlerts = false, changeAlerts = true)

    @Test
    fun statusChangeAlertsOncePerDirectionWithinTheCooldown() {
        // With an empty state the first status is only recorded, so there is no alert.
        val (first, s1) = changes(with(GoStatus.NO_GO), now, AlertState())
        assertTrue(first.isEmpty())

        val (up, s2) = changes(with(GoStatus.GO), now, s1)
        assertEquals(listOf(WeatherAlert.StatusChanged("Weald", nowGo = true, reason = "GO reason")), up)

        // One minute later the change to NO_GO still alerts: the GO alert just sent does not hold
        // back a change the other way.
        val (down, s3) = changes(with(GoStatus.NO_GO), now + 60_000, s2)
        assertEquals(false, (down.single() as WeatherAlert.StatusChanged).nowGo)
        // Back to GO within two hours of the last GO alert: held back.
        val (held, s4) = changes(with(GoStatus.GO), now + 120_000, s3)
        assertTrue(held.isEmpty())
        // CAUTION and UNKNOWN never alert; another drop zone starts afresh.
        assertTrue(changes(with(GoStatus.CAUTION), now + 180_000, s4).first.isEmpty())
        val other = with(GoStatus.NO_GO).copy(dz = conditions.dz.copy(id = 99))
        // The first status seen for drop zone 99 is only recorded, as in the first call.
        assertTrue(changes(other, now + 240_000, s4).first.isEmpty())
    }

    @Test
    fun tomorrowWindowIsTheLongestDaylightGoRunOfTheNextLocalDay() {
        // The index of the next UTC day. With offset 0 passed to tomorrowWindow, local time and
        // UTC are the same.
        val day = Math.floorDiv(now / 1000, 86_400L) + 1
        val hours = (0 until 24).map { h ->
            val t = (day * 86_400L) + h * 3600L
            // GO at hours 8–9 and 12–15 and CAUTION otherwise; daylight covers 6–13.
            val status = if (h in 8..9 || h in 12..15) GoStatus.GO else GoStatus.CAUTION
            HourVerdict(
                ForecastHour(t, 0, 20.0, 5.0, 270, 8.0, 0, 1, 0, 20_000.0, 10.0),
                status,
                daylight = h in 6..13,
            )
        }
        val block = WeatherAlerts.tomorrowWindow(hours, now, 0)!!
        // 12:00–13:00 is GO in daylight; 14 and 15 are dark, so 08–09 and 12–13 tie and the earlier wins.
        assertEquals(listOf(8, 9), block.map { ((it.hour.timeEpochSec / 3600) % 24).toInt() })
    }
}
