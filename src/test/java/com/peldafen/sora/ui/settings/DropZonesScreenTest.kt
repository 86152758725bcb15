package com.peldafen.sora.ui.settings

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.LandingRule
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.shown
import com.peldafen.sora.ui.account.startApp
import com.peldafen.sora.ui.account.tap
import com.peldafen.sora.ui.account.type
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Settings → Drop zones: edit, set active, delete, and "Add drop zone on map". On Robolectric's
 * default screen: on a window wider than 320dp (the platform's preferred dialog width) Robolectric
 * measures a dialog at two widths on every pass, so a dialog holding a text field never settles
 * (robolectric/robolectric#8460).
 */
@RunWith(AndroidJUnit4::class)
class DropZonesScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()
    private val c get() = rule.activity.appContainer
    private val dao get() = c.database.dropZoneDao()

    @After
    fun tearDown() = server.close()

    /** Where [id] stands in the screen's list, which is ordered by name like the DAO's. */
    private fun row(id: Long) = runBlocking { dao.all() }.indexOfFirst { it.id == id }

    @Test
    fun editedDropZoneIsStored() {
        val alpha = runBlocking {
            dao.insert(DropZoneEntity(name = "Alpha Field", latitude = 51.0, longitude = 0.5, elevationM = 20.0))
        }
        rule.startApp()
        rule.tap("Settings")
        rule.tap("Drop zones")
        rule.tap("Edit")
        rule.type("Name", "Alpha North")
        rule.tap("Landing headings")
        rule.type("Landing headings (°, comma or / separated)", "160/340")
        rule.tap("Right hand")
        rule.type("METAR station, e.g. EGTF", "egtfx")
        rule.tap("Save")
        rule.eventually { runBlocking { dao.get(alpha) }?.name == "Alpha North" }
        val edited = runBlocking { dao.get(alpha) }!!
        assertEquals(listOf<Any?>(LandingRule.FIXED_HEADINGS, "160/340", false, "EGTF"),
            listOf(edited.rule, edited.landingHeadings, edited.leftHandPattern, edited.metarIcao))
        // The list follows the database a moment after the save.
        rule.eventually { rule.shown("Landing headings 160/340") }
    }

    @Test
    fun setActiveDeleteAndAddOnMap() {
        val (alpha, bravo) = runBlocking {
            val a = dao.insert(DropZoneEntity(name = "Alpha Field", latitude = 51.0, longitude = 0.5, elevationM = 20.0))
            val b = dao.insert(DropZoneEntity(name = "Bravo Field", latitude = 52.0, longitude = 0.7, elevationM = 30.0))
            c.settings.update { it.copy(activeDzId = a) }
            a to b
        }
        rule.startApp()
        rule.tap("Settings")
        rule.tap("Drop zones")

        val radio = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)
        // The list shows the drop zones once the screen's query answers.
        rule.eventually { rule.onAllNodes(radio).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(radio)[row(bravo)].performScrollTo().performClick()
        rule.eventually { runBlocking { c.settings.current() }.activeDzId == bravo }

        rule.onNodeWithContentDescription("Delete Alpha Field").performScrollTo().performClick()
        rule.eventually { runBlocking { dao.get(alpha) } == null }

        // The map opens with the drop-zone editor of the active drop zone showing.
        rule.tap("Add drop zone on map")
        rule.eventually { rule.shown("Move DZ pin") }
    }
}
