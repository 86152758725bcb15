/*
 * Checks that the point-forecast client turns a stubbed Windy GFS response into a wind profile for
 * the key the stub accepts, and that a call with another key gives null.
 */
package com.peldafen.sora.core.weather

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.stubs.WindyStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class WindyPointForecastClientTest {

    @Test
    fun profileFromWindyLevelsWithTheUsersKey() {
        val now = System.currentTimeMillis()
        // Wind from the west: blowing east, u > 0. 10 m/s ≈ 19 kt at the surface, 20 m/s ≈ 39 kt at 700 hPa.
        val windy = WindyStub().acceptKey("k-123").put(
            "gfs",
            WindyStub.Point(
                51.0, -0.2, listOf(now - 3 * 3_600_000L, now + 60_000L),
                mapOf(
                    "surface" to List(2) { WindyStub.Level(10.0, 0.0, 288.15, null) },
                    "850h" to List(2) { WindyStub.Level(15.0, 0.0, 278.15, 1_500.0) },
                    "700h" to List(2) { WindyStub.Level(20.0, 0.0, 268.15, 3_100.0) },
                ),
            ),
        )
        StubServer().route(WindyStub.HOST, windy).start().use {
            val client = WindyPointForecastClient()
            val p = client.fetchProfile(51.0, -0.2, "k-123", "gfs", dzElevationM = 100.0, exitAltitudeFt = 9_000)!!
            assertEquals("Windy GFS", p.model)
            // Of the stub's two timestamps, three hours back and a minute ahead, the test expects
            // the one a minute ahead as valid time, in whole seconds.
            assertEquals((now + 60_000L) / 1000, p.validTimeEpochSec)
            val surface = p.rows.first { it.altitudeFtAgl == 0 }
            // u = 10, v = 0 is air moving east, so the wind comes from 270 degrees.
            assertEquals(270, surface.directionDeg)
            // 10 m/s × 1.944 ≈ 19.4 kt, expected as 19.
            assertEquals(19, surface.speedKt)
            // 288.15 K − 273.15 = 15 °C.
            assertEquals(15.0, surface.temperatureC!!, 1e-6)
            // Exactly one row sits at the 9,000 ft exit altitude passed in, and it is the exit
            // row.
            assertTrue(p.rows.single { it.altitudeFtAgl == 9_000 }.isExitRow)
            // The stub accepts only k-123, so this key must yield null rather than a profile or an
            // exception.
            assertNull(client.fetchProfile(51.0, -0.2, "wrong", "gfs", 100.0, 9_000))
        }
    }
}
