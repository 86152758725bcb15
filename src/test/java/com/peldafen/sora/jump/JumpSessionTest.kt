/*
 * Drives a whole jump through the session manager under Robolectric, with a real database and
 * repositories behind it. A shadow barometer and the shadow location manager get one synthetic
 * sample per second. The test reads the session's state for phases, reach status and the final
 * summary, then reads the stored draft jump and the spoken callouts. setUp inserts and activates
 * the drop zone before the session is built, and the draft is expected to carry that drop zone's
 * name. Each second() pushes both sensors, then advances the main looper and the coroutine
 * scheduler by the same second.
 */
package com.peldafen.sora.jump

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.core.calc.PressureCalculations
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.DropZoneRepository
import com.peldafen.sora.core.data.GearRepository
import com.peldafen.sora.core.data.JumpRepository
import com.peldafen.sora.core.data.SettingsRepository
import com.peldafen.sora.core.geo.GeoDataRepository
import com.peldafen.sora.core.sensors.SensorRepository
import com.peldafen.sora.core.weather.ConditionsRepository
import java.time.Duration
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * A whole jump fed to the session through the barometer and GPS shadows, one sample a second.
 * The session's package is instrumented so its clock is Robolectric's, which the loop advances
 * in step with the coroutine test clock.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, instrumentedPackages = ["com.peldafen.sora.jump"])
class JumpSessionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * One scheduler backs both Dispatchers.Main (set in setUp) and the test scope, so advancing it
     * moves the scope the session is started in and anything dispatched to Main.
     */
    private val scheduler = StandardTestDispatcher()
    private val scope = TestScope(scheduler)
    /**
     * The session's pressure source; setUp registers it with the sensor manager before the session
     * starts.
     */
    private val barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
    /**
     * tearDown calls closeAndReset on this instance after each test.
     */
    private val db = AppDatabase.getInstance(app)
    private val settings = SettingsRepository(app)
    private val dropZones = DropZoneRepository(db, settings)
    private val jumps = JumpRepository(db)
    private lateinit var session: JumpSessionManager

    /** DZ ground, metres MSL, and the spot ~550 m north of the target where the jumper stays. */
    private val groundMsl = 200.0
    /**
     * 0.005 degrees of latitude north of the DZ point (45.0, 9.0) is about 0.005 × 111 km ≈ 555 m,
     * the distance the reach check works with.
     */
    private val lat = 45.005
    private val lon = 9.0

    @Before
    fun setUp() {
        Dispatchers.setMain(scheduler)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(sm).addSensor(barometer)
        // runBlocking makes the insert and the activation finish before the session is built.
        runBlocking {
            val id = db.dropZoneDao().insert(DropZoneEntity(name = "Test DZ", latitude = 45.0, longitude = 9.0, elevationM = groundMsl))
            dropZones.setActive(id)
        }
        session = JumpSessionManager(
            app, SensorRepository(app), dropZones, jumps, GearRepository(db),
            ConditionsRepository(app, db.weatherCacheDao(), db.dropZoneDao()), settings, GeoDataRepository(db),
        )
    }

    @After
    fun tearDown() {
        Dispatchers.resetMain()
        AppDatabase.closeAndReset()
    }

    /** Runs the test clock while Room and DataStore answer on their own threads. */
    private fun settle(until: () -> Boolean = { false }, maxMs: Long = 50) {
        // Polls until until() holds or maxMs of wall-clock time pass. runCurrent only runs tasks
        // already due and does not advance virtual time. The 2 ms sleeps give Room and DataStore
        // threads time to answer.
        val end = System.nanoTime() / 1_000_000 + maxMs
        do {
            scheduler.scheduler.runCurrent()
            if (until()) return
            Thread.sleep(2)
        } while (System.nanoTime() / 1_000_000 < end)
    }

    /** One second of flight at [agl] metres with vertical speed [vs] and ground speed [gs]. */
    private fun second(agl: Double, gs: Float) {
        val msl = groundMsl + agl
        // Inverse of the barometric height formula, p = SEA_LEVEL_HPA × (1 −
        // h/44330.8)^(1/0.190263). At ground, 200 m MSL, this gives p ≈ 0.9765 × SEA_LEVEL_HPA.
        val hpa = (PressureCalculations.SEA_LEVEL_HPA * (1 - msl / 44_330.8).pow(1 / 0.190263)).toFloat()
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, floatArrayOf(hpa)).build())
        // The GPS fix carries the same MSL height as the pressure, stays at the fixed spot, and
        // gets its speed from the caller.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; altitude = msl; accuracy = 4f; verticalAccuracyMeters = 5f
            speed = gs; bearing = 180f; time = System.currentTimeMillis()
            // Stamped from Robolectric's SystemClock, so the fix's age matches the clock the
            // session reads.
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
        // Main looper and coroutine clock both advance by exactly one second, keeping the
        // session's two time bases aligned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        scheduler.scheduler.advanceTimeBy(1_000)
        settle(maxMs = 6)
    }

    @Test
    fun jumpGoesThroughThePhasesStoresADraftAndSpeaksCallouts() {
        // start suspends, so it is launched in the test scope; the settle below runs it until the
        // state reports active, waiting up to 5 s.
        scope.launch { session.start(scope) }
        settle(until = { session.state.value.active }, maxMs = 5_000)
        assertTrue(session.state.value.active)
        // The engine reports ready; callouts queued before then are spoken in order.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }

        // Starts with the phase before any sample (GROUND) and appends only on a change, so the
        // list holds each transition once.
        val phases = mutableListOf(session.state.value.phase)
        val reach = mutableListOf<GoStatus>()
        fun record() {
            val s = session.state.value
            if (s.phase != phases.last()) phases += s.phase
            // Every second with a reach result adds its status; seconds without one add nothing.
            s.reach?.let { reach += it.status }
        }
        var agl = 0.0
        repeat(5) { second(agl, 0f); record() }
        // 120 s × 25 m = 3,000 m AGL at a 25 m/s climb.
        repeat(120) { agl += 25.0; second(agl, 40f); record() }   // climb to 3000 m
        // 40 s × 50 m = 2,000 m down, ending at 1,000 m AGL.
        repeat(40) { agl -= 50.0; second(agl, 40f); record() }    // freefall to 1000 m
        // The state right after the last freefall second, used below to check AGL, descent rate
        // and altitude source at deployment height.
        val canopyAt = session.state.value
        // 125 s × 8 m = 1,000 m, so the ground is reached on the last second; the clamp keeps AGL
        // from going below zero.
        repeat(125) { agl = (agl - 8.0).coerceAtLeast(0.0); second(agl, 8f); record() }  // canopy
        repeat(15) { second(0.0, 0f); record() }
        // Finishing can lag the last sample, so this waits up to 5 s of real time for the finished
        // flag.
        settle(until = { session.state.value.finished }, maxMs = 5_000)
        record()

        assertEquals(listOf(JumpPhase.GROUND, JumpPhase.CLIMB, JumpPhase.FREEFALL, JumpPhase.CANOPY, JumpPhase.LANDED), phases)
        // AGL, vertical speed and the datum come from the fused barometer and GPS.
        assertEquals(1000.0, canopyAt.aglM, 60.0)
        // The vertical speed at that point is expected near the 50 m/s freefall descent, within 5
        // m/s.
        assertEquals(-50.0, canopyAt.verticalSpeedMps, 5.0)
        assertEquals("Barometer", canopyAt.altitudeSource)
        // Under canopy, ~550 m from the target, it is in reach; the margin only tightens lower down.
        assertEquals(GoStatus.GO, reach.first())
        assertTrue(GoStatus.NO_GO !in reach)

        val s = session.state.value
        val summary = s.summary!!
        // The exit is expected at the top of the climb, 3,000 m, within 60 m.
        assertEquals(3000.0, summary.exitAglM!!, 60.0)
        val jump = runBlocking { jumps.get(s.draftJumpId!!) }!!
        assertTrue(jump.isDraft)
        assertEquals("Test DZ", jump.dzName)
        assertEquals(summary.freefallSeconds, jump.freefallSeconds)
        // 3,000 m ≈ 9,843 ft; the range 9,600 to 10,100 ft is about 2,926 to 3,078 m.
        assertTrue((jump.exitAltitudeFt ?: 0) in 9_600..10_100)
        // 5 + 120 + 40 + 125 + 15 = 305 seconds were fed, so more than 250 stored track points
        // leaves room for samples not kept.
        assertTrue(runBlocking { jumps.track(jump.id) }.size > 250)

        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertTrue(spoken.toString(), spoken.first().startsWith("Canopy. Target"))
        assertTrue(spoken.toString(), spoken.any { it == "1,000 ft. Pattern. Eyes out." })
        // The landing callout is the last thing spoken.
        assertEquals("Landed. Are you OK?", spoken.last())
    }
}
