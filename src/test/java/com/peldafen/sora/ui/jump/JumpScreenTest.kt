package com.peldafen.sora.ui.jump

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTouchInput
import com.peldafen.sora.MainActivity
import com.peldafen.sora.TestSoraApplication
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.PressureCalculations
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.AreaKind
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.weather.forecastPoint
import com.peldafen.sora.jump.JumpPhase
import com.peldafen.sora.jump.JumpTrackingService
import com.peldafen.sora.stubs.OpenMeteoStub
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.openTab
import com.peldafen.sora.ui.account.tap
import com.peldafen.sora.ui.account.type
import java.time.Duration
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The Jump tab from the app's start. The phone's barometer and GPS are Robolectric's sensor and
 * location shadows, fed in real time (five readings a second) while the session's 1 Hz tick runs
 * in [JumpTrackingService], started from the intent the screen sends.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class JumpScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val openMeteo = OpenMeteoStub().put(forecastPoint(DZ.lat, DZ.lon, elevationM = DZ_MSL))
    private val server = StubServer().route(OpenMeteoStub.HOST, openMeteo).start()
    private val app get() = rule.activity.application
    private val c get() = rule.activity.appContainer
    private val session get() = c.jumpSession
    private val lm get() = app.getSystemService(LocationManager::class.java)
    private val sm get() = app.getSystemService(SensorManager::class.java)
    private val barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
    private var service: ServiceController<JumpTrackingService>? = null

    /** Height above the DZ the shadows report, and the jumper's spot ~550 m north of the target. */
    private var agl = 0.0
    private val spot = GeoPoint(45.005, 9.0)

    @After
    fun tearDown() {
        server.close()
    }

    private fun shown(text: String): Boolean {
        rule.waitForIdle()
        return rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** A drop zone with a landing area, onboarding done, the sensors present and allowed; then the Jump tab. */
    private fun openJumpTab(edit: (Settings) -> Settings = { it }) {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(sm).addSensor(barometer)
        runBlocking {
            val id = c.dropZones.create("Lake DZ", DZ)
            val d = 0.0004
            c.dropZones.addArea(id, "Main field", AreaKind.LANDING,
                listOf(GeoPoint(DZ.lat - d, DZ.lon - d), GeoPoint(DZ.lat - d, DZ.lon + d), GeoPoint(DZ.lat + d, DZ.lon + d), GeoPoint(DZ.lat + d, DZ.lon - d)))
            c.settings.update { edit(it.copy(onboardingDone = true, disclaimerAccepted = true)) }
        }
        fly(0.0) { rule.onAllNodesWithContentDescription("Jump", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Jump", useUnmergedTree = true).performClick()
    }

    /** One barometer reading and one GPS fix (with three satellites) at [agl], moving at [gs] m/s. */
    private fun feed(gs: Float) {
        val msl = DZ_MSL + agl
        val hpa = (PressureCalculations.SEA_LEVEL_HPA * (1 - msl / 44_330.8).pow(1 / 0.190263)).toFloat()
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, floatArrayOf(hpa)).build())
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = spot.lat; longitude = spot.lon; altitude = msl; mslAltitudeMeters = msl
            accuracy = 4f; verticalAccuracyMeters = 5f; speed = gs; bearing = 180f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = System.nanoTime()
        })
        shadowOf(lm).simulateGnssStatus(
            GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 30f, 120f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 30f, 60f, 200f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 7, 20f, 10f, 10f, false, false, false, false, 0f, false, 0f)
                .build(),
        )
    }

    /**
     * Flies at [vs] m/s (up is positive) and [gs] m/s over the ground until [until] holds, in real
     * time: the session's tick and detector hold times run on the wall clock.
     */
    private fun fly(vs: Double, gs: Float = 0f, maxS: Int = 30, until: () -> Boolean) {
        var last = System.nanoTime()
        val end = last + maxS * 1_000_000_000L
        while (!until()) {
            check(System.nanoTime() < end) { "not reached in $maxS s: ${session.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(200)
            val now = System.nanoTime()
            agl = (agl + vs * (now - last) / 1e9).coerceAtLeast(0.0)
            last = now
            feed(gs)
        }
    }

    /** Taps START JUMP and runs the service it asks for, as the system would; the coach's voice is ready. */
    private fun startJump() {
        // The button's own action: a tap could land elsewhere while the forecast cards still move it.
        rule.onNodeWithText("START JUMP").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The start goes through the permission and location checks first.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(JumpTrackingService.ACTION_START, intent.action)
        service = TestSoraApplication.startService(JumpTrackingService::class.java, intent)
        fly(0.0) { session.state.value.hasGpsFix }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** Holds the lock ring until the controls show, the finger shifting a little as a real one does. */
    private fun unlock() {
        fly(0.0) { rule.onAllNodesWithContentDescription("Hold to unlock controls").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Hold to unlock controls").performTouchInput {
            down(center)
            moveBy(Offset(3f, 2f))
        }
        rule.mainClock.advanceTimeBy(2_500)
        // The ring is gone once the controls show, so the finger lifts off the screen.
        rule.onRoot().performTouchInput { up() }
        rule.waitForIdle()
    }

    /** Job 1: the pre-jump check shows the DZ, its conditions and the live sensor check. */
    @Test
    fun preJumpCheckShowsDropZoneConditionsAndSensors() {
        openJumpTab()
        val hpa = PressureCalculations.SEA_LEVEL_HPA * (1 - DZ_MSL / 44_330.8).pow(1 / 0.190263)
        fly(0.0) {
            shown("Lake DZ") && shown("Winds at exit (13,000 ft)") && shown("GPS fix: 2 used / 3 in view") &&
                shown("Barometer ${"%.1f".format(hpa)} hPa")
        }
        assertTrue(shown("Land toward"))
        assertTrue(shown("GPS 1 · Galileo 1 · GLONASS 1"))
    }

    /** Job 2: START JUMP runs the service; a fed climb, exit, opening and landing leave a draft with its track. */
    @Test
    fun startJumpTracksThePhasesAndStoresADraft() {
        openJumpTab()
        startJump()
        val phases = mutableListOf(session.state.value.phase)
        fun reached(p: JumpPhase): Boolean =
            session.state.value.phase.also { if (it != phases.last()) phases += it } == p
        fly(30.0, 40f) { reached(JumpPhase.CLIMB) }
        val exitAgl = agl
        fly(-45.0, 40f) { reached(JumpPhase.FREEFALL) }
        fly(-6.0, 10f) { reached(JumpPhase.CANOPY) }
        fly(-15.0, 8f) { agl == 0.0 }
        fly(0.0, maxS = 40) { reached(JumpPhase.LANDED) }
        assertEquals(listOf(JumpPhase.GROUND, JumpPhase.CLIMB, JumpPhase.FREEFALL, JumpPhase.CANOPY, JumpPhase.LANDED), phases)

        // The landing ends the service; the draft holds the exit height and the track.
        fly(0.0) { shadowOf(service!!.get()).isStoppedBySelf && shown("LANDED ·") }
        val id = session.state.value.draftJumpId!!
        val jump = runBlocking { c.jumps.get(id) }!!
        assertTrue(jump.isDraft)
        assertEquals("Lake DZ", jump.dzName)
        assertEquals(exitAgl * 3.28084, jump.exitAltitudeFt!!.toDouble(), exitAgl * 3.28084 * 0.15)
        assertTrue(runBlocking { c.jumps.track(id) }.size >= 30)
    }

    /** Job 3: in freefall the screen shows the height and fall rate and the coach calls break-off and pull. */
    @Test
    fun freefallShowsHeightAndSpeedAndTheCoachCallsOut() {
        openJumpTab { it.copy(freefallCallouts = true, breakoffFt = 2_000, deployFt = 1_500) }
        startJump()
        val units = runBlocking { c.settings.current() }.units
        fly(100.0, 40f) { agl >= 1_000.0 }
        fly(-50.0, 40f) { session.state.value.phase == JumpPhase.FREEFALL }
        fly(-50.0, 40f) {
            val s = session.state.value
            rule.waitForIdle()
            rule.onAllNodesWithText(Units.altitudeNumber(s.aglM, units)).fetchSemanticsNodes().isNotEmpty() &&
                shown("${abs(s.verticalSpeedMps).roundToInt()} m/s")
        }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        fly(-50.0, 40f) { "Pull" in tts.spokenTextList }
        assertEquals(listOf("Break off", "Pull"), tts.spokenTextList)
        assertTrue(shown("PULL"))
    }

    /** Job 4: under canopy, with the forecast's landing direction, reach and the pattern are worked out and shown. */
    @Test
    fun underCanopyTheScreenShowsReachAndThePattern() {
        openJumpTab()
        fly(0.0) { shown("Land toward") }
        startJump()
        fly(100.0, 40f) { agl >= 1_200.0 }
        unlock()
        rule.onNodeWithText("Canopy open").performClick()
        fly(-5.0, 10f) { shown("✓ REACHABLE") && shown("Pattern entry") }
        assertTrue(shown("Land toward"))
        // Downwind, base and final end at the target, final flown along the landing direction.
        val s = session.state.value
        val p = s.pattern!!
        assertEquals(listOf(p.entry, p.base, p.final, DZ), p.points)
        // The forecast wind here, in knots (the stand-in's grows from 8 kt by 1 kt per 300 m).
        assertTrue(s.windKt.toString(), s.windKt!! in 9..14)
        assertEquals(s.landingHeadingDeg!!.toDouble(), GeoMath.bearingDeg(p.final, DZ), 5.0)
        assertEquals((s.landingHeadingDeg + 180.0) % 360, GeoMath.bearingDeg(p.entry, p.base), 5.0)
    }

    /** Job 5: the controls unlock by holding the ring; "Canopy open" forces the phase, stopping ends the service. */
    @Test
    fun lockedControlsForceCanopyAndStopEndsTheService() {
        openJumpTab()
        startJump()
        assertFalse(shown("Canopy open"))
        unlock()
        rule.onNodeWithText("Canopy open").performClick()
        fly(0.0) { shown("CANOPY") }
        assertEquals(JumpPhase.CANOPY, session.state.value.phase)
        rule.onNodeWithText("Lock").performClick()
        assertFalse(shown("■ END & SAVE"))

        unlock()
        rule.onNodeWithText("■ END & SAVE").performClick()
        rule.onNode(hasText("END & SAVE") and hasClickAction()).performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(JumpTrackingService.ACTION_STOP, stop.action)
        service!!.withIntent(stop).startCommand(0, 2)
        fly(0.0) { shadowOf(service!!.get()).isStoppedBySelf && shown("LANDED ·") }
    }

    /**
     * Job 6: after landing, HELP texts the emergency contact typed in Settings → Jump, where the
     * pre-jump tip sends the user (or shares without one); review opens the draft.
     */
    @Test
    fun landedHelpAndReviewOpenTheDraft() {
        openJumpTab()
        assertTrue(shown("Tip: add an emergency contact in Settings"))
        rule.openTab("Today")
        rule.tap("Settings")
        rule.tap("Jump")
        rule.type("Emergency contact phone", "+41 555 0100")
        rule.eventually { runBlocking { c.settings.current() }.emergencyPhone == "+41 555 0100" }
        repeat(2) { rule.onNodeWithContentDescription("Back").performClick() }
        rule.onNodeWithContentDescription("Jump", useUnmergedTree = true).performClick()
        rule.eventually { !shown("Tip: add an emergency contact in Settings") && shown("START JUMP") }
        startJump()
        unlock()
        rule.onNodeWithText("Canopy open").performClick()
        rule.onNodeWithText("Landed").performClick()
        fly(0.0) { shown("Are you OK?") }

        rule.onNodeWithText("🆘 HELP", useUnmergedTree = true).performClick()
        val sms = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("+41 555 0100", sms.data!!.schemeSpecificPart)
        assertTrue(sms.getStringExtra("sms_body")!!.startsWith("Sora: I need help after landing. My location:"))
        // The screen collects the settings store on the main thread: the stored change reaches it
        // in the idle wait the tap below makes first.
        runBlocking { c.settings.update { it.copy(emergencyPhone = "") } }
        rule.onNodeWithText("🆘 HELP", useUnmergedTree = true).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)

        val id = session.state.value.draftJumpId
        assertNotNull(id)
        rule.onNodeWithText("Review & save jump").performScrollTo().performClick()
        fly(0.0) { shown("(draft)") }
        assertEquals(JumpPhase.GROUND, session.state.value.phase)
    }
}

private val DZ = GeoPoint(45.0, 9.0)
private const val DZ_MSL = 100.0
