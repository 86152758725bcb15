package com.peldafen.sora.ui.today

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.links.ExternalLinks
import com.peldafen.sora.core.links.WindyLinkBuilder
import com.peldafen.sora.core.weather.forecastPoint
import com.peldafen.sora.core.weather.goOffline
import com.peldafen.sora.stubs.OpenMeteoStub
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.stubs.WindyStub
import com.peldafen.sora.ui.account.tap
import com.peldafen.sora.ui.account.type
import com.peldafen.sora.ui.log.shows
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Today tab from the app's start: conditions, refresh, drop zones, models, winds aloft, Windy, links. */
// A wide screen, so the rows of drop zones, models and links fit without scrolling sideways.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w900dp-h1400dp")
class TodayScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val openMeteo = OpenMeteoStub()
    private val windy = WindyStub()
    private val server = StubServer().route(OpenMeteoStub.HOST, openMeteo).route(WindyStub.HOST, windy).start()
    private val c get() = rule.activity.appContainer

    @After
    fun tearDown() = server.close()

    /** Waits in real time, since the stand-in servers answer on their own threads. */
    private fun eventually(condition: () -> Boolean) {
        repeat(200) {
            rule.waitForIdle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("not shown within 10 s")
    }

    /** The address of the page the last tap opened. */
    private fun opened(): String? {
        eventually { shadowOf(rule.activity).peekNextStartedActivity() != null }
        return shadowOf(rule.activity).nextStartedActivity.dataString
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Scrolls the Today list to the item holding [text]. */
    private fun show(text: String): SemanticsNodeInteraction {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))
        return rule.onNodeWithText(text, substring = true)
    }

    /**
     * Drop zones made by the user (the last one active) and onboarding done; Today opens first.
     * The database outlives a test, so each test names its own drop zones.
     */
    private fun start(vararg zones: Pair<String, GeoPoint>) = runBlocking {
        zones.forEach { (name, at) -> c.dropZones.create(name, at) }
        c.settings.update { it.copy(onboardingDone = true, disclaimerAccepted = true) }
    }

    @Test
    fun showsGoAndTurnsNoGoWhenTheWindPassesTheLimit() {
        openMeteo.put(forecastPoint(50.97, -0.19, windKt = 8.0, gustKt = 12.0))
        start("Weald" to GeoPoint(50.97, -0.19))
        eventually { shown("Wind 270° 8 kt · gusts 12 kt") }
        assertTrue(rule.onAllNodesWithText("GO").fetchSemanticsNodes().isNotEmpty())
        rule.onNodeWithText("Land 270°", substring = true).assertExists()
        rule.onNodeWithText("Ceiling", substring = true).assertExists()
        rule.onNodeWithText("Sunrise", substring = true).assertExists()
        show("low cloud 10%")

        openMeteo.put(forecastPoint(50.97, -0.19, windKt = 25.0, gustKt = 27.0))
        // The screen's fetch on opening shows the forecast before it ends; till then the button
        // reads "Refreshing…" and ignores a tap.
        rule.shows("Refresh", and = isEnabled()).performClick()
        eventually { rule.onAllNodesWithText("NO-GO").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("• Wind 25 kt > your 18 kt limit").assertExists()
    }

    @Test
    fun switchesDropZoneAndKeepsTheCacheWhenOffline() {
        openMeteo.put(forecastPoint(50.97, -0.19, windKt = 8.0))
        openMeteo.put(forecastPoint(46.0, 2.0, windKt = 14.0, windFromDeg = 180.0))
        start("Hinton" to GeoPoint(50.97, -0.19), "Centre" to GeoPoint(46.0, 2.0))
        eventually { shown("Wind 180° 14 kt") }

        rule.onNode(hasText("Hinton") and hasClickAction()).performClick()
        eventually { shown("Wind 270° 8 kt") }

        server.goOffline()
        // Likewise the fetch for the newly picked drop zone.
        rule.shows("Refresh", and = isEnabled()).performClick()
        eventually { shown("Couldn't update — showing the last saved forecast.") }
        rule.onNodeWithText("Wind 270° 8 kt", substring = true).assertExists()
    }

    @Test
    fun nextFetchAsksForTheChosenModel() {
        openMeteo.put(forecastPoint(50.97, -0.19))
        start("Model DZ" to GeoPoint(50.97, -0.19))
        eventually { shown("Wind 270°") }
        rule.onNodeWithText("ICON").performClick()
        eventually { server.requests.any { it.path == "/v1/forecast" && it.query["models"] == "icon_seamless" } }
        eventually { runBlocking { c.settings.current() }.weatherModel.label == "ICON" }
    }

    @Test
    fun windsAloftShowTheHighestLevelFirstAndWindyBesideThem() {
        openMeteo.put(forecastPoint(50.97, -0.19))
        windy.acceptKey("key-1").put(
            "gfs",
            WindyStub.Point(
                50.97, -0.19, listOf(System.currentTimeMillis()),
                mapOf(
                    "surface" to listOf(WindyStub.Level(4.0, 0.0, 290.0, null)),
                    "500h" to listOf(WindyStub.Level(25.0, 0.0, 250.0, 5_700.0)),
                ),
            ),
        )
        start("Aloft DZ" to GeoPoint(50.97, -0.19))
        eventually { shown("Wind 270°") }
        // The key is typed where the card sends the user: Settings → Weather & reminders.
        rule.tap("Settings")
        rule.tap("Weather & reminders")
        rule.type("Windy Point Forecast API key", "key-1")
        eventually { runBlocking { c.settings.current() }.windyApiKey == "key-1" }
        repeat(2) { rule.onNodeWithContentDescription("Back").performClick() }
        show("Winds aloft").performClick()
        // The model shows by its label, not its id.
        show("Winds aloft · Best match")
        val top = show("18,000 ft").fetchSemanticsNode().boundsInRoot.top
        assertTrue(top < show("Surface").fetchSemanticsNode().boundsInRoot.top)

        // The model chip reads "Windy GFS" before Load; once loaded, Windy's column heads the table beside Open-Meteo's.
        show("Load").performClick()
        eventually { shown("Rows in amber") }
        assertEquals(2, rule.onAllNodesWithText("Windy GFS").fetchSemanticsNodes().size)
        assertFalse(shown("best_match"))
    }

    @Test
    fun withoutAWindyKeyItSaysSoAndLinksOpenTheRightPages() {
        openMeteo.put(forecastPoint(50.97, -0.19))
        start("Links DZ" to GeoPoint(50.97, -0.19))
        eventually { shown("Wind 270°") }
        show("Winds aloft").performClick()
        show("Add your Windy Point Forecast API key in Settings")

        show("Windy wind").performClick()
        assertEquals(WindyLinkBuilder.wind(50.97, -0.19), opened())
        show("OpenStreetMap").performClick()
        assertEquals(ExternalLinks.mapsPoint(50.97, -0.19), opened())
    }
}
