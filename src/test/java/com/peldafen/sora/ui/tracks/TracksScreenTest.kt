/*
 * Drives the track library of MainActivity, reached through the Log tab's "Tracks" switch. Tracks
 * are written straight into the places store, and listedNames then reads the screen order from the
 * on-screen top position of each known name. One test applies search, year and distance sort,
 * checks the totals, hides a track, and deletes it before restoring it with Undo. The other opens
 * a track's page and follows its share sheet until a chooser wrapping an image ACTION_SEND is
 * started. Since the database survives a test, tearDown resets it after each one.
 */
package com.peldafen.sora.ui.tracks

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.openTab
import com.peldafen.sora.ui.account.shown
import com.peldafen.sora.ui.account.startApp
import java.time.Instant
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

/** The track library from the Log tab's "Tracks" switch: search, year, sort, hide, delete with undo, totals. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class TracksScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()
    private val c get() = rule.activity.appContainer

    @After
    fun tearDown() {
        server.close()
        // Without the reset, tracks added here would still be listed in the next test.
        AppDatabase.closeAndReset()
    }

    /** A track heading north from 46°N, [km] long, climbing [climb] m, starting at [date]. */
    private fun track(name: String, date: String, km: Int, climb: Double) = runBlocking {
        // The track has km*10+1 points, one minute apart, each 0.0009° (about 100 m) further
        // north, and the height rises linearly by climb. With km=3 that gives 31 points, about 3.0
        // km and 30 minutes.
        val t0 = Instant.parse(date).toEpochMilli()
        c.places.add(PlaceType.TRACK, name, (0..km * 10).map { i ->
            PlacePoint(46.0 + i * 0.0009, 7.0, 500.0 + climb * i / (km * 10), t0 + i * 60_000L)
        })
    }

    /** Names of the listed tracks, top to bottom. */
    private fun listedNames() = listOf("Lake run", "Lake hike", "Lake walk", "Forest loop")
        .mapNotNull { n -> rule.onAllNodes(hasText(n)).fetchSemanticsNodes().firstOrNull()?.let { n to it.boundsInRoot.top } }
        .sortedBy { it.second }.map { it.first }

    @Test
    fun filtersSortsHidesAndDeletesWithUndo() {
        rule.startApp()
        track("Lake run", "2023-05-02T07:00:00Z", 5, 20.0)
        track("Lake hike", "2024-08-10T07:00:00Z", 12, 600.0)
        track("Lake walk", "2024-09-01T07:00:00Z", 3, 10.0)
        track("Forest loop", "2024-10-01T07:00:00Z", 8, 100.0)
        rule.openTab("Log")
        rule.onNodeWithText("Tracks").performClick()
        // listedNames only knows these four names, so a count of four means every seeded track has
        // reached the list.
        rule.eventually { listedNames().size == 4 }

        // "lake" drops Forest loop, 2024 then drops Lake run from 2023, and the distance sort puts
        // Lake hike (12 km) above Lake walk (3 km).
        rule.onNode(hasText("Search tracks") and hasSetTextAction()).performTextReplacement("lake")
        rule.onNode(hasText("2024") and hasClickAction()).performClick()
        // The sort chip comes before the totals' metric chip of the same name.
        rule.onAllNodes(hasText("Distance") and hasClickAction())[0].performClick()
        rule.eventually { listedNames() == listOf("Lake hike", "Lake walk") }
        // The totals add up what is listed: 12 km and 3 km.
        rule.onNodeWithText("15.0 km").assertExists()

        // Index 1 is the second row in the sorted list, which is Lake walk.
        rule.onAllNodesWithContentDescription("Track actions")[1].performClick()
        rule.onNodeWithText("Hide on map").performClick()
        rule.eventually { rule.onAllNodesWithContentDescription("Hidden on the map").fetchSemanticsNodes().size == 1 }
        // The database must agree with the icon: search returns exactly this track, and it is no
        // longer visible.
        val walk = runBlocking { c.places.search("Lake walk") }.single()
        assertFalse(walk.visible)

        rule.onAllNodesWithContentDescription("Track actions")[1].performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.eventually { listedNames() == listOf("Lake hike") }
        rule.onNodeWithText("Undo").performClick()
        rule.eventually { listedNames() == listOf("Lake hike", "Lake walk") }
        // After Undo the same row id still resolves to the track, so it was restored and not
        // written again.
        assertEquals("Lake walk", runBlocking { c.places.get(walk.id) }?.name)
    }

    /** A track's page, opened from the library, shares the track as an image card. */
    @Test
    fun sharesATrackImageFromItsPage() {
        rule.startApp()
        track("Lake walk", "2024-09-01T07:00:00Z", 3, 10.0)
        rule.openTab("Log")
        rule.onNodeWithText("Tracks").performClick()
        rule.eventually { rule.shown("Lake walk") }
        rule.onNodeWithText("Lake walk").performClick()
        // The track's page shows its buttons once it has read the track from the database.
        rule.eventually { rule.shown("📸 Share image") }
        rule.onNodeWithText("📸 Share image").performScrollTo().performClick()
        rule.eventually { rule.onAllNodes(hasText(" Share image") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(" Share image") and isEnabled()).performScrollTo().performClick()
        var chooser: Intent? = null
        rule.eventually {
            // If the screen reports a share error, the test fails at once with that message
            // instead of waiting out the poll.
            rule.onAllNodes(hasText("Couldn't share", substring = true)).fetchSemanticsNodes().firstOrNull()
                ?.let { error(it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()) }
            // nextStartedActivity consumes the intent, so it is captured the moment it appears.
            shadowOf(rule.activity.application).nextStartedActivity?.also { chooser = it } != null
        }
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared item must carry an image MIME type, whatever the exact subtype.
        assertTrue(send.type!!.startsWith("image/"))
    }
}
