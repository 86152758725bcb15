/*
 * Drives the settings screen of MainActivity under Robolectric, starting from the Today tab. It
 * first checks that the search narrows the section list to the sections holding a keyword, then
 * visits eight sections in turn, changes one setting in each and waits until the stored Settings
 * reflect the change. stored() reads the app container's settings on the test thread, so every
 * check looks at what was persisted, not at what the screen shows. Each pass through the loop must
 * leave the section with Back, so that the next section's title can be tapped from the list.
 */
package com.peldafen.sora.ui.settings

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.AltitudeSourceMode
import com.peldafen.sora.core.calc.JumpType
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.weather.WeatherModel
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.tap
import com.peldafen.sora.ui.account.type
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Settings from the Today tab: the search, and one setting changed and stored in each section. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    // No request leaves this machine; nothing here needs an answer.
    private val server = StubServer().start()

    /**
     * JUnit builds a new instance for each test, so each test starts its own StubServer, and this
     * closes it afterwards.
     */
    @After
    fun tearDown() = server.close()

    /**
     * Blocks the test thread on the settings store; it is called inside eventually, so it is read
     * again until the check passes.
     */
    private fun stored(): Settings = runBlocking { rule.activity.appContainer.settings.current() }

    @Test
    fun searchFindsSectionsAndEachSectionStoresItsSetting() {
        rule.openSettings()
        // "wingsuit" matches only a setting in the Jump section, so Jump stays listed and Maps is
        // filtered out.
        rule.type("Search settings", "wingsuit")
        rule.onNodeWithText("Jump").assertExists()
        rule.onNodeWithText("Maps").assertDoesNotExist()
        rule.type("Search settings", "METAR")
        rule.onNodeWithText("Drop zones").assertExists()
        rule.onNodeWithText("Jump").assertDoesNotExist()
        // Clearing the query brings back the full list, which the loop below needs in order to tap
        // every section by its title.
        rule.type("Search settings", "")

        // Read before the tap, because the tap toggles the value; the check then compares for
        // inequality, so either starting value passes.
        val freefall = stored().freefallCallouts
        // Each entry holds the section title to open, the change to make there, and a predicate
        // the stored Settings must meet afterwards.
        val changes: List<Triple<String, () -> Unit, (Settings) -> Boolean>> = listOf(
            Triple("Jump", { rule.tap("Wingsuit") }, { it.defaultJumpType == JumpType.WINGSUIT }),
            Triple("Canopy & pattern", { rule.type("Canopy size (sq ft)", "150") }, { it.canopySqft == 150 }),
            Triple("Audio coach", { rule.tap("Freefall callouts") }, { it.freefallCallouts != freefall }),
            Triple("Spot planner", { rule.type("Jump run airspeed (kt)", "95") }, { it.jumpRunAirspeedKt == 95 }),
            Triple("Maps", { rule.type("Contour interval (m)", "50") }, { it.contourIntervalM == 50 }),
            Triple("Track recording & navigation", { rule.tap("Barometer") },
                { it.altitudeSource == AltitudeSourceMode.BARO.name }),
            Triple("General", { rule.tap("MGRS") }, { it.coordFormat == "MGRS" }),
            Triple("Weather & reminders", { rule.tap("ECMWF IFS") }, { it.weatherModel == WeatherModel.ECMWF }),
        )
        for ((section, change, check) in changes) {
            rule.tap(section)
            change()
            // The change reaches the store asynchronously, so the predicate is polled instead of
            // asserted once.
            rule.eventually { check(stored()) }
            // Returns to the section list so that the next entry's title can be found.
            rule.onNodeWithContentDescription("Back").performClick()
        }
        // The list's summaries follow what was stored.
        rule.onNodeWithText("150 sq ft", substring = true).assertExists()
    }
}
