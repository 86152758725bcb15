/*
 * Drives MainActivity under Robolectric through the Compose test rule, with every HTTP call sent
 * to a StubServer that is started when the test object is built and closed after each test. Each
 * test acts on the UI, then checks results through the app container: the settings store, the
 * active drop zone and the jump session. Robolectric only records the services the app asks to
 * start, so runStartedService pops that recorded intent, checks its target class and runs the
 * service by hand. onboarded skips onboarding by writing its flags straight to settings.
 */
package com.peldafen.sora.ui.nav

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings as SystemSettings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.TestSoraApplication
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.AltitudeUnit
import com.peldafen.sora.core.calc.LicenceLevel
import com.peldafen.sora.core.calc.PersonalLimits
import com.peldafen.sora.jump.JumpPhase
import com.peldafen.sora.jump.JumpTrackingService
import com.peldafen.sora.places.TrackRecorderService
import com.peldafen.sora.stubs.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The app shell from its start: onboarding, the tabs, the live session and recording, the location guard. */
@RunWith(AndroidJUnit4::class)
class AppShellTest {
    // Nothing reaches the internet: the app's HTTP goes to an empty stand-in server (every lookup 404s).
    private val server = StubServer().start()

    /**
     * Launches MainActivity before each test; the helpers below reach the app through its
     * Application rather than through the activity.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val container get() = app.appContainer
    /**
     * The shadow LocationManager lets tests feed GPS fixes and switch location off, with no real
     * provider behind it.
     */
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @After fun stop() = server.close()

    /**
     * Polls the Compose tree for up to 10 s until some node's text equals text exactly; if none
     * appears, waitUntil throws and the test fails.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun onboarded() {
        // Both flags must be set to leave onboarding; the "Gear" tab label only exists once the
        // tab bar is drawn, so waiting on it confirms the shell has moved on.
        runBlocking { container.settings.update { it.copy(onboardingDone = true, disclaimerAccepted = true) } }
        waitForText("Gear")
    }

    /** Starts [service] the way Android would for the intent the app last sent to it. */
    private fun <T : android.app.Service> runStartedService(service: Class<T>) {
        // nextStartedService removes the oldest recorded start intent, so each call consumes
        // exactly one, in the order the app sent them.
        val intent: Intent = shadowOf(app).nextStartedService
        assertEquals(service.name, intent.component?.className)
        TestSoraApplication.startService(service, intent)
    }

    @Test
    fun firstStartStoresTheOnboardingChoicesThenShowsToday() {
        waitForText("Continue")
        // Continue stays disabled until the only toggleable node is ticked, which the next line
        // does.
        rule.onNodeWithText("Continue").performScrollTo().assertIsNotEnabled()
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        rule.onNodeWithText(AltitudeUnit.METERS.label).performClick()
        rule.onNodeWithText("B").performScrollTo().performClick()
        // The picks outlive the activity being recreated (a rotation, say).
        rule.activityRule.scenario.recreate()
        waitForText("Continue")
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        rule.onNodeWithText("Canopy size (sq ft)").performTextReplacement("170")
        // Matches the field by its current value, so this relies on the exit weight being
        // prefilled with 85.
        rule.onNodeWithText("85").performTextReplacement("80")
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        // The home DZ comes from a fed fix once location is granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.5; longitude = 7.25; time = 1 })
        rule.onNodeWithText("Drop zone name").performTextReplacement("Home field")
        rule.onNodeWithText("Use my current location").performScrollTo().performClick()

        waitForText("Today")
        val s = runBlocking { container.settings.settings.first() }
        assertTrue(s.onboardingDone && s.disclaimerAccepted)
        assertEquals(AltitudeUnit.METERS, s.units.altitude)
        assertEquals(LicenceLevel.B, s.licence)
        // The limits were never edited, so they must equal the suggestion for licence B.
        assertEquals(PersonalLimits.suggestedFor(LicenceLevel.B), s.limits)
        assertEquals(170 to 80.0, s.canopySqft to s.exitWeightKg)
        // active() must return a drop zone here; the !! makes a missing one fail the test.
        val dz = runBlocking { container.dropZones.active() }!!
        assertEquals(Triple("Home field", 46.5, 7.25), Triple(dz.name, dz.latitude, dz.longitude))
    }

    @Test
    fun eachTabOpensItsScreen() {
        onboarded()
        // Each pair is a tab label and a text or content description only its screen shows. Today
        // comes last because the app opens on it.
        for ((tab, shows) in listOf("Map" to "Layers", "Jump" to "START JUMP", "Log" to "Logbook", "Gear" to "No rigs yet", "Today" to "No drop zone yet")) {
            // Index 0 is used because a label can match more than one node.
            rule.onAllNodesWithText(tab)[0].performClick()
            rule.waitUntil(10_000) {
                rule.onAllNodesWithText(shows).fetchSemanticsNodes().isNotEmpty() ||
                    rule.onAllNodesWithContentDescription(shows).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun aLiveSessionPastGroundSwitchesToJumpAndARecordingShowsItsPill() {
        onboarded()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        JumpTrackingService.start(app)
        runStartedService(JumpTrackingService::class.java)
        // The session starts on the service's background scope and hops to the main thread once.
        repeat(100) {
            // Up to 100 rounds of 50 ms, about 5 s: each round idles the main looper so the
            // session's hop to the main thread can run. Once the session is active, the remaining
            // rounds do nothing.
            if (!container.jumpSession.state.value.active) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        }
        container.jumpSession.forcePhase(JumpPhase.CLIMB)
        // Both the Jump tab's start button and Today's empty state must be gone, which shows the
        // shell has left them for the live view.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("START JUMP").fetchSemanticsNodes().isEmpty() && rule.onAllNodesWithText("No drop zone yet").fetchSemanticsNodes().isEmpty() }
        // Ends the session so the recording below starts without a jump running.
        runBlocking { container.jumpSession.cancel() }

        TrackRecorderService.record(app, "Evening walk")
        runStartedService(TrackRecorderService::class.java)
        waitForText("Evening walk")
    }

    @Test
    fun withLocationOffTheGuardsEnableLaunchesTheLocationSettingsResolution() {
        onboarded()
        // Location is switched off before recording starts, so the service raises the banner that
        // is waited for next.
        locations.setLocationEnabled(false)
        TrackRecorderService.record(app, "Ridge")
        runStartedService(TrackRecorderService::class.java)
        waitForText("Location is off — your track isn't recording")
        rule.onNodeWithText("Enable").performClick()
        // Play services' resolution is launched for a result, and it opens the system location settings.
        rule.waitUntil(10_000) { shadowOf(rule.activity).lastIntentSenderRequest != null }
        // Drains every started activity; generateSequence stops at the first null.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(opened.any { it.action == SystemSettings.ACTION_LOCATION_SOURCE_SETTINGS })
    }
}
