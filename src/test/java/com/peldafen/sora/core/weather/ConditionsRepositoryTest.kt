/*
 * Runs ConditionsRepository.refresh against Open-Meteo and METAR stubs, with in-memory DAOs
 * standing in for the database. Each verdict is then built with ConditionsRepository.build from
 * the cached row. refresh caches the forecast and a nearby METAR, and can write the forecast
 * elevation back to the drop zone. build takes the zone, cache row, settings and current time and
 * returns the conditions. The server starts with each test instance and is closed after each test.
 */
package com.peldafen.sora.core.weather

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.stubs.MetarStub
import com.peldafen.sora.stubs.OpenMeteoStub
import com.peldafen.sora.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ConditionsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same in-memory table is given to the repository, so elevation written by refresh shows
     * up through dropZones.get.
     */
    private val dropZones = MemoryDropZones()
    private val repo = ConditionsRepository(context, MemoryWeatherCache(), dropZones)
    private val openMeteo = OpenMeteoStub()
    private val metar = MetarStub()
    /**
     * Started as a field initializer, so it is running before any refresh in the test.
     */
    private val server = StubServer().route(OpenMeteoStub.HOST, openMeteo).route(MetarStub.HOST, metar).start()

    @After
    fun tearDown() {
        server.close()
    }

    /** A drop zone 20 km south of Gatwick, its elevation not known yet. */
    private fun dz(): DropZoneEntity = runBlocking {
        // An elevation of 0.0 is the value refresh fills in from the forecast; in the first test
        // it becomes 42.
        val id = dropZones.insert(DropZoneEntity(name = "Weald", latitude = 50.97, longitude = -0.19, elevationM = 0.0))
        dropZones.get(id)!!
    }

    @Test
    fun refreshCachesForecastAndNearbyMetarAndFillsElevation() = runBlocking {
        openMeteo.put(forecastPoint(50.97, -0.19, elevationM = 42.0))
        metar.put("EGKK 121250Z 27008KT 9999 FEW020 BKN060 20/10 Q1015")
        val zone = dz()

        assertTrue(repo.refresh(zone, WeatherModel.BEST_MATCH))
        val cache = repo.cached(zone.id)!!
        assertEquals("EGKK", cache.metarIcao)
        // The stored distance to the station must be within 1 km of 20.
        assertEquals(20.0, cache.metarDistanceKm!!, 1.0)
        assertEquals(42.0, dropZones.get(zone.id)!!.elevationM, 0.0)

        // The current time is used so that it falls inside the fixture's 72 hours, which start two
        // hours before the current hour.
        val c = ConditionsRepository.build(zone, cache, Settings(), System.currentTimeMillis())!!
        assertEquals(GoStatus.GO, c.goNoGo.status)
        // BKN060 gives 6000 ft; the lower FEW020 layer is not counted as a ceiling.
        assertEquals(6000, c.ceilingFtAgl)
        assertTrue(c.ceilingObserved)
        assertEquals(270, c.landing!!.headingDeg)
        assertTrue(c.hours.size >= 48)
    }

    @Test
    fun windAboveTheLimitTurnsTheVerdictToNoGo() = runBlocking {
        // Wind and gust are the same for every hour, so every hourly verdict is NO_GO as well as
        // the overall one.
        openMeteo.put(forecastPoint(50.97, -0.19, windKt = 24.0, gustKt = 26.0))
        val zone = dz()
        assertTrue(repo.refresh(zone, WeatherModel.BEST_MATCH))
        val settings = Settings()
        val c = ConditionsRepository.build(zone, repo.cached(zone.id)!!, settings, System.currentTimeMillis())!!
        assertEquals(GoStatus.NO_GO, c.goNoGo.status)
        // The reason quotes the 24 kt sustained wind rather than the 26 kt gust.
        assertEquals("Wind 24 kt > your ${settings.limits.maxWindKt} kt limit", c.goNoGo.reasons.first())
        assertTrue(c.hours.all { it.status == GoStatus.NO_GO })
    }

    @Test
    fun failedFetchKeepsTheCacheAndTheModelIsAskedFor() = runBlocking {
        // The forecast is stored under the GFS model id, and the recorded request shows refresh
        // asked for exactly that model.
        openMeteo.put(forecastPoint(50.97, -0.19), model = WeatherModel.GFS.id)
        val zone = dz()
        assertTrue(repo.refresh(zone, WeatherModel.GFS))
        assertEquals(WeatherModel.GFS.id, server.requests.first { it.host == OpenMeteoStub.HOST }.query["models"])
        val before = repo.cached(zone.id)!!
        assertEquals(WeatherModel.GFS.id, before.model)

        // No data for ICON: the stand-in answers an error, as Open-Meteo does, and the GFS cache stays.
        assertFalse(repo.refresh(zone, WeatherModel.ICON))
        server.goOffline()
        // With the server closed the request fails, refresh returns false, and the earlier GFS row
        // stays unchanged.
        assertFalse(repo.refresh(zone, WeatherModel.GFS))
        assertEquals(before, repo.cached(zone.id))
    }

    @Test
    fun farStationIsIgnored() = runBlocking {
        openMeteo.put(forecastPoint(46.0, 2.0))
        metar.put("LFPO 121250Z 27008KT 9999 BKN010 20/10 Q1015")
        val id = dropZones.insert(DropZoneEntity(name = "Centre", latitude = 46.0, longitude = 2.0, elevationM = 150.0))
        val zone = dropZones.get(id)!!
        assertTrue(repo.refresh(zone, WeatherModel.BEST_MATCH))
        // The only station is far from this zone, so no METAR is attached.
        assertNull(repo.cached(id)!!.metarIcao)
        // A nonzero elevation stays at 150, although the forecast's default elevation is 100.
        assertEquals(150.0, dropZones.get(id)!!.elevationM, 0.0)
    }
}
