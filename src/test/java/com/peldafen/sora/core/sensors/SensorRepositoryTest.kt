/*
 * Tests SensorRepository's position, GNSS, pressure and location-enabled flows by driving
 * Robolectric's LocationManager and SensorManager shadows. Each test starts collecting a flow into
 * a list, pushes platform events through the shadows, and idles the main looper so queued
 * callbacks run before the list is checked. Location permission is granted part way through the
 * first test. Flows collected before the grant and after it therefore behave differently.
 */
package com.peldafen.sora.core.sensors

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** The sensor layer fed through Robolectric's location and sensor shadows. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class SensorRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /** Collects [flow] on the caller's thread; the shadows deliver through the main looper. */
    private fun <T> collect(flow: Flow<T>): MutableList<T> {
        val out = mutableListOf<T>()
        // Dispatchers.Unconfined runs the collector inside launch up to its first suspension, so
        // listeners are registered before collect returns. The job is not cancelled here, so later
        // emissions keep landing in the same list for the rest of the test.
        CoroutineScope(Dispatchers.Unconfined).launch { flow.collect { out += it } }
        return out
    }

    /**
     * Location, provider and GNSS callbacks from the shadow are posted to the main looper, so they
     * only reach the collected lists after this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun positionsAndSatellitesNeedPermissionAndArriveFromGps() {
        val repo = SensorRepository(app).locationRepository
        // Without the permission the streams end without asking the platform.
        assertTrue(collect(repo.positionFlow()).isEmpty())
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val positions = collect(repo.positionFlow())
        val health = collect(repo.gnssStatusFlow())
        // Each field is set so it can be traced to an asserted value: speed 55 reads back as
        // groundSpeedMps 55.0, and bearing 270 as trackDegrees 270.0.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.5; longitude = 9.1; altitude = 1200.0; accuracy = 4f
            verticalAccuracyMeters = 6f; speed = 55f; bearing = 270f; time = 1_000L
        })
        // addSatellite(type, svid, cn0, elevation, azimuth, ephemeris, almanac, usedInFix, …)
        shadowOf(lm).simulateGnssStatus(
            GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 30f, 120f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 30f, 60f, 200f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 7, 20f, 10f, 10f, false, false, false, false, 0f, false, 0f)
                .build(),
        )
        idle()

        val p = positions.single()
        assertTrue(p.hasFix)
        assertEquals(45.5, p.latitude, 1e-9)
        assertEquals(55.0, p.groundSpeedMps, 1e-9)
        assertEquals(270.0, p.trackDegrees!!, 1e-9)
        assertEquals(6f, p.verticalAccuracyM)
        val h = health.single()
        assertEquals(3, h.satellitesInView)
        // Satellites 5 and 11 have usedInFix true and the GLONASS one false, giving 2. Their C/N0
        // values of 40 and 30 average to 35.
        assertEquals(2, h.satellitesUsedInFix)
        assertEquals(1, h.galileoCount)
        assertEquals(35.0, h.averageSnrDbHz, 1e-6) // the used ones only
        assertEquals(GnssHealthData.Quality.POOR, h.quality)
        // The repository keeps the last delivered fix, so it reads back latitude 45.5 from the
        // simulated location.
        assertEquals(45.5, repo.getLastLocation()?.latitude ?: 0.0, 1e-9)

        // Switching the GPS off marks the fix as lost.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // The provider-disabled callback also arrives through the main looper, so the looper is
        // idled again before reading the newest position.
        idle()
        assertFalse(positions.last().hasFix)
    }

    @Test
    fun barometerReadingsAndLocationSwitch() {
        val sensors = SensorRepository(app)
        // A fresh shadow SensorManager has no pressure sensor, so the check is false and the
        // pressure flow completes with nothing.
        assertFalse(sensors.hasPressureSensor())
        assertTrue(collect(sensors.pressureRepository.pressureFlow()).isEmpty())

        val barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
        shadowOf(sm).addSensor(barometer)
        // The same repository now answers true, so the sensor list is read at call time rather
        // than fixed when the repository was built.
        assertTrue(sensors.hasPressureSensor())
        val readings = collect(sensors.pressureRepository.pressureFlow(SensorManager.SENSOR_DELAY_GAME))
        // The reading reaches the list without idling the looper, so the assertion can follow
        // straight away.
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(barometer, floatArrayOf(1008.5f)).build(),
        )
        assertEquals(listOf(1008.5f), readings)

        val enabled = collect(sensors.locationRepository.locationEnabledFlow())
        shadowOf(lm).setLocationEnabled(false)
        idle()
        // The flow first gives the current state, true, and then false once location is switched
        // off.
        assertEquals(listOf(true, false), enabled)
    }
}
