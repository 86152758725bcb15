/*
 * Builds a winds-aloft profile from a single hour of model columns and checks its rows. It covers
 * the standard altitudes with the exit altitude inserted, surface values taken from 10 m, flags
 * for rows at and above exit, direction shear, nearest-row lookup, and the comparator that shows
 * the highest row first.
 */
package com.peldafen.sora.core.calc

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.weather.HourlySeries
import com.peldafen.sora.ui.today.WindsAloftByAltitudeDescending
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class WindsAloftTest {

    /** One hour of Open-Meteo columns: 10 m wind, and 850/700/500 hPa levels over a 100 m DZ. */
    private val hourly = HourlySeries(
        times = listOf(0L),
        values = mapOf(
            "wind_speed_10m" to listOf(10.0), "wind_direction_10m" to listOf(270.0),
            "temperature_2m" to listOf(15.0),
            "geopotential_height_850hPa" to listOf(1500.0), "wind_speed_850hPa" to listOf(20.0),
            "wind_direction_850hPa" to listOf(280.0), "temperature_850hPa" to listOf(5.0),
            "geopotential_height_700hPa" to listOf(3000.0), "wind_speed_700hPa" to listOf(30.0),
            "wind_direction_700hPa" to listOf(30.0), "temperature_700hPa" to listOf(-5.0),
            "geopotential_height_500hPa" to listOf(5600.0), "wind_speed_500hPa" to listOf(50.0),
            "wind_direction_500hPa" to listOf(40.0), "temperature_500hPa" to listOf(-20.0),
        ),
    )

    @Test
    fun profileInterpolatesToStandardRowsAndMarksExitAndShear() {
        // Above the 100 m DZ the 850 hPa level is 1400 m (about 4,600 ft) and the 700 hPa level is
        // 2900 m (about 9,500 ft) AGL.
        val p = UpperWindsCalculator.profile(hourly, 0, dzElevationM = 100.0, exitAltitudeFtAgl = 13_000, model = "gfs")
        // The exit altitude of 13,000 ft gets its own row between the standard 12,000 and 14,000
        // ft rows.
        assertEquals(listOf(0, 1_000, 3_000, 6_000, 9_000, 12_000, 13_000, 14_000, 18_000), p.rows.map { it.altitudeFtAgl })
        val surface = p.rows.first()
        assertEquals(270, surface.directionDeg)
        assertEquals(10, surface.speedKt)
        assertTrue(p.rows.single { it.altitudeFtAgl == 13_000 }.isExitRow)
        assertTrue(p.rows.filter { it.altitudeFtAgl > 13_000 }.all { it.aboveExit })
        // Between the 850 and 700 hPa levels the wind backs from ~280° to ~30°: a direction shear.
        assertTrue(p.rows.any { it.shear && it.shearReason.startsWith("Direction changes") })
        // 12,900 ft is 100 ft from the 13,000 ft row and 900 ft from the 12,000 ft row, so the
        // exit row is nearest.
        assertEquals(p.rows.single { it.altitudeFtAgl == 13_000 }, p.rowNear(12_900))
    }

    @Test
    fun rowsShowHighestLevelFirst() {
        val p = UpperWindsCalculator.profile(hourly, 0, 100.0, 13_000, "gfs")
        val shown = p.rows.sortedWith(WindsAloftByAltitudeDescending<Any>())
        assertEquals(18_000, shown.first().altitudeFtAgl)
        assertEquals(0, shown.last().altitudeFtAgl)
        // The whole order must be descending, not just the ends.
        assertEquals(shown.map { it.altitudeFtAgl }.sortedDescending(), shown.map { it.altitudeFtAgl })
    }
}
