/*
 * Exercises the track recorder service through Robolectric's service controller, the shadow
 * location manager and shadow sensors, and reads results from the app container's recorder state
 * and places store. command() starts the service on the first intent and sends later intents to
 * the same controller. fix() sends a GPS location stamped with a test clock that only moves
 * forward. The service and storage work on their own threads, so every check goes through await(),
 * which idles the main looper and polls for up to 5 s. The tests cover record, pause and resume,
 * step counts across a repeated pause, continuing and renaming a stored track, and the arrival
 * alert.
 */
package com.peldafen.sora.places

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.SoraApplication
import com.peldafen.sora.TestSoraApplication
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.places.NavTarget
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceStatsCalculator
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.places.RecorderState
import com.peldafen.sora.core.places.TrackActivity
import com.peldafen.sora.core.places.points
import com.peldafen.sora.stubs.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The recorder service under Robolectric's service controller, fed positions through
 * ShadowLocationManager: a recorded track lands in "Recorded tracks", and a navigation target
 * raises the arrival alert.
 */
@RunWith(AndroidJUnit4::class)
class TrackRecorderServiceTest {
    private val app = ApplicationProvider.getApplicationContext<SoraApplication>()
    private val c get() = app.container
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var service: ServiceController<TrackRecorderService>? = null
    /**
     * Fix timestamps start here and move forward by the seconds given to fix().
     */
    private var clock = 1_717_000_000_000L
    // Nothing the service asks of a server leaves this machine.
    private val server = StubServer().start()

    @Before
    fun setUp() = runBlocking {
        // Location is granted for recording, and notifications for the arrival alert checked in
        // the last test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // GPS heights only, so no terrain lookup goes out; one point every 2 s and 5 m.
        c.settings.update { it.copy(altitudeSource = "GPS", countSteps = false) }
    }

    @After
    fun tearDown() {
        server.close()
    }

    /** Sends [action] to the service the way its companion helpers do. */
    private fun command(action: String, extras: Intent.() -> Unit = {}) {
        val intent = Intent(app, TrackRecorderService::class.java).setAction(action).apply(extras)
        val s = service
        // The first command creates and starts the service; later ones reuse that controller and
        // pass flags 0 and start id 2.
        if (s == null) service = TestSoraApplication.startService(TrackRecorderService::class.java, intent)
        else s.withIntent(intent).startCommand(0, 2)
        // Idling the main looper lets the service handle the command before the caller polls.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits (up to 5 s) for the recorder's state to satisfy [check]. */
    private fun awaitState(check: (RecorderState) -> Boolean): RecorderState {
        // The message lambda is only evaluated on timeout, so it shows the state as it stood then.
        await({ "recorder state, at ${c.recorder.state.value}" }) { check(c.recorder.state.value) }
        return c.recorder.state.value
    }

    /** One GPS fix [seconds] after the last one. */
    private fun fix(lat: Double, lon: Double, alt: Double, seconds: Long = 10) {
        clock += seconds * 1000
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; altitude = alt; accuracy = 5f; speed = 1.5f; time = clock
            // Elapsed realtime is derived from the same clock, so a fix's age and its time agree.
            elapsedRealtimeNanos = clock * 1_000_000
        }
        shadowOf(lm).simulateLocation(loc)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recordsPausesResumesAndStoresTheTrack() = runBlocking {
        command(TrackRecorderService.ACTION_RECORD) { putExtra(TrackRecorderService.EXTRA_NAME, "Hill walk") }
        awaitState { it.recording && it.placemarkId != null }
        // Northward, 20 m a fix, climbing 10 m a fix.
        for (i in 0..4) {
            // 0.00018° of latitude ≈ 0.00018 × 111,195 m ≈ 20 m, so five fixes span 80 m.
            fix(46.0 + i * 0.00018, 7.0, 500.0 + i * 10)
            // Each fix must be counted before the next is sent, so none is dropped by the
            // service's minimum spacing.
            awaitState { it.points == i + 1 }
        }
        command(TrackRecorderService.ACTION_PAUSE)
        awaitState { it.paused }
        // Fixes while paused add nothing.
        fix(46.01, 7.0, 900.0)
        fix(46.02, 7.0, 900.0)
        command(TrackRecorderService.ACTION_RESUME)
        awaitState { !it.paused }
        // The sixth point is 100 m north of the first. The paused fixes, over 1 km away, would
        // push the distance far past 100 m if they had been counted.
        fix(46.0 + 5 * 0.00018, 7.0, 550.0)
        val live = awaitState { it.points == 6 }
        assertEquals(100.0, live.distanceM, 3.0)
        command(TrackRecorderService.ACTION_STOP_RECORD)
        // Stopping saves the track; lastSavedId in the final state points to it.
        val done = awaitState { !it.recording }

        val track = c.places.get(done.lastSavedId!!)!!
        assertEquals("Hill walk", track.name)
        assertEquals(PlaceType.TRACK, track.placeType)
        // The saved track is expected in the folder the recorder files its tracks under.
        assertEquals(c.places.folderId("Recorded tracks"), track.folderId)
        val pts = track.points
        assertEquals(6, pts.size)
        val stats = PlaceStatsCalculator.compute(PlaceType.TRACK, pts)
        assertEquals(100.0, stats.lengthM, 3.0)
        // The smoothed GPS heights climb most of the 50 m.
        assertTrue("climb ${stats.gainM}", stats.gainM!! > 30.0)
        // The saved alert quotes the name given with ACTION_RECORD.
        assertEquals("Saved “Hill walk”", done.lastAlert)
    }

    /** Pausing again while paused keeps the count of the first pause; steps walked since then are dropped on resume. */
    @Test
    fun aSecondPauseKeepsTheStepCountOfTheFirst() = runBlocking {
        val sm = app.getSystemService(SensorManager::class.java)
        // A step counter reports a running total, so the recorder must take differences from a
        // baseline.
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sm).addSensor(counter)
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        fun walked(total: Float) = shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(total)).build())
        command(TrackRecorderService.ACTION_RECORD)
        // The start has set up its sensors (step counting off) once it holds the wake lock.
        await({ "recording wake lock" }) { ShadowPowerManager.getLatestWakeLock()?.isHeld == true }
        // Steps are turned on only after recording started, so the service must pick up the
        // setting change and register its listener while running.
        c.settings.update { it.copy(countSteps = true) }
        await({ "step counter listener" }) { shadowOf(sm).listeners.isNotEmpty() }
        // The first reading of 1,000 serves as the baseline; 1,050 then counts as 50 steps.
        walked(1000f)
        walked(1050f)
        awaitState { it.steps == 50 }
        command(TrackRecorderService.ACTION_PAUSE)
        awaitState { it.paused }
        // While paused the live count still follows the sensor, 70 here.
        walked(1070f)
        awaitState { it.steps == 70 }
        // A second pause must not replace the count saved by the first.
        command(TrackRecorderService.ACTION_PAUSE)
        walked(1090f)
        awaitState { it.steps == 90 }
        command(TrackRecorderService.ACTION_RESUME)
        // Resume goes back to the 50 counted at the first pause, dropping the 40 walked while
        // paused.
        assertEquals(50, awaitState { it.steps != 90 }.steps)
    }

    @Test
    fun continuesATrackRenamesItAndSetsItsActivity() = runBlocking {
        val start = PlacePoint(46.0, 7.0, 500.0, clock)
        // A stored track of two points 20 m apart and 10 s in time, filed under the recorder's
        // folder.
        val id = c.places.add(PlaceType.TRACK, "Old walk", listOf(start, PlacePoint(46.00018, 7.0, 500.0, clock + 10_000)),
            folderId = c.places.folderId("Recorded tracks"))
        // Moves the clock past the stored points so the next fix comes after them.
        clock += 10_000
        command(TrackRecorderService.ACTION_CONTINUE) { putExtra(TrackRecorderService.EXTRA_ID, id) }
        val resumed = awaitState { it.recording }
        assertEquals(id, resumed.placemarkId)
        // Continuing loads the existing points, so the count and distance start at 2 and 20 m
        // rather than zero.
        assertEquals(2, resumed.points)
        assertEquals(20.0, resumed.distanceM, 1.0)
        // The name is sent with surrounding spaces; the state and the stored track are expected to
        // hold it trimmed.
        command(TrackRecorderService.ACTION_RENAME) { putExtra(TrackRecorderService.EXTRA_NAME, "  Evening walk ") }
        command(TrackRecorderService.ACTION_ACTIVITY) { putExtra(TrackRecorderService.EXTRA_ACTIVITY, TrackActivity.HIKE.name) }
        awaitState { it.name == "Evening walk" && it.chosenActivity == TrackActivity.HIKE }
        // 20 m further north, the third point.
        fix(46.00036, 7.0, 500.0)
        awaitState { it.points == 3 }
        command(TrackRecorderService.ACTION_STOP_RECORD)
        awaitState { !it.recording }

        val track = c.places.get(id)!!
        assertEquals("Evening walk", track.name)
        assertEquals(TrackActivity.HIKE, track.trackActivity)
        assertEquals(3, track.points.size)
    }

    @Test
    fun arrivingAtTheTargetRaisesTheAlert() = runBlocking {
        val target = GeoPoint(46.01, 7.0)
        // The target goes in through the map bus before guidance is asked for.
        c.mapBus.target.value = NavTarget("Windsock", target)
        command(TrackRecorderService.ACTION_GUIDE)
        awaitState { it.guidance }
        // The first fix is about 1.1 km south of the target, so it does not count as an arrival.
        fix(46.0, 7.0, 500.0)
        // A point 10 m due south of the target.
        val here = GeoMath.destination(target, 180.0, 10.0)
        // Fed until it lands: the service subscribes to positions on its own thread.
        val st = awaitState { fix(here.lat, here.lon, 500.0, 1); it.lastAlert != null }
        assertEquals("Arrived — Windsock", st.lastAlert)
        val nm = app.getSystemService(NotificationManager::class.java)
        // Besides the state's alert, a notification titled Arrived must be posted.
        await({ "notification" }) { shadowOf(nm).allNotifications.any { it.extras.getString("android.title") == "Arrived" } }
        // The engine reports itself ready; the coach then speaks what it queued.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        // The speech check polls because the spoken list only fills after the engine reports
        // ready.
        await({ "speech" }) {
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()
                .contains("Arrived at Windsock")
        }
    }

    /** Waits (up to 5 s) for [check], running the main looper meanwhile. */
    private fun await(what: () -> String, check: () -> Boolean) {
        // Real time, not the looper's clock, bounds the wait, since the work runs on other
        // threads.
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        // Fails with the caller's description, evaluated only now.
        throw AssertionError("no ${what()}")
    }
}
