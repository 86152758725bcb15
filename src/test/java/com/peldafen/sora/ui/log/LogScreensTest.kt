/*
 * Drives the Log tab from MainActivity under Robolectric at a fixed screen size, with data written
 * straight into the app container's repositories before the tab is opened. Each test seeds jumps,
 * settings, a drop zone or a rig with runBlocking, opens the tab, waits for text with shows, and
 * then checks stored rows against what the screen did. The four cases are logbook totals and
 * filters, a jump made from the user's defaults, a FlySight import through the document picker,
 * and the comparison of two jumps.
 */
package com.peldafen.sora.ui.log

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.assertCountEquals
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.JumpType
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.io.FlySightImportTest
import com.peldafen.sora.ui.account.openTab
import com.peldafen.sora.ui.account.startApp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Log tab from the app's start: the logbook, a new manual jump and a FlySight import. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class LogScreensTest {
    /**
     * The container is read off the same Application the activity runs in, so rows inserted
     * through it are the ones the screens load.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val c = app.appContainer
    /**
     * The rule launches MainActivity for every test, and start then finishes onboarding on it.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** Onboarding done, so the app opens on its tabs as it does for a returning user. */
    @Before fun start() = compose.startApp()

    /**
     * Turns a yyyy-MM-dd day into epoch milliseconds at midnight in the JVM's default time zone,
     * which is precise enough to place jumps in a year.
     */
    private fun at(day: String) = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day)!!.time

    /**
     * Every test opens the tab only after seeding, and shows keeps polling because the screen
     * loads its data off the main thread.
     */
    private fun openLog() = compose.openTab("Log")

    @Test
    fun logbookShowsTotalsFiltersDraftAndProgression() {
        runBlocking {
            // Only jump 2 is at North Field and only jump 1 is in 2023, so each filter step below
            // hides a known set of jumps.
            c.jumps.insertAll(listOf(
                JumpEntity(jumpNumber = 1, startedAt = at("2023-06-01"), dzName = "Sora DZ", freefallSeconds = 50),
                JumpEntity(jumpNumber = 2, startedAt = at("2024-07-01"), dzName = "North Field", freefallSeconds = 60, cutaway = true),
                JumpEntity(jumpNumber = 3, startedAt = at("2024-08-01"), dzName = "Sora DZ", freefallSeconds = 45),
                // The draft waits for review and counts in no total.
                JumpEntity(jumpNumber = 4, startedAt = at("2024-08-02"), dzName = "Sora DZ", freefallSeconds = 100, isDraft = true),
            ))
        }
        openLog()
        // Only the draft is announced for review; its 100 s of freefall must be absent from both
        // figures below.
        compose.shows("Jump #4 is waiting for review")
        compose.shows("2m 35s") // 50 + 60 + 45 s of freefall
        // The longest freefall is jump 2's 60 s, printed as whole minutes and leftover seconds.
        compose.shows("1m 0s") // the longest
        // Matched as a substring, so only the remaining count is pinned and the wording around it
        // can vary.
        compose.shows("22 jumps to A licence", substring = true)

        // The 2024 chip keeps jump 2 (July) and jump 3 (August) and drops jump 1 from 2023.
        compose.shows("2024").performClick()
        compose.shows("Jump 3")
        compose.shows("Jump 2")
        compose.onAllNodesWithText("Jump 1").assertCountEquals(0)
        // North Field narrows the 2024 list further, so the filters combine: only jump 2 is both
        // in 2024 and at North Field.
        compose.shows("North Field").performClick()
        compose.shows("Jump 2")
        compose.onAllNodesWithText("Jump 3").assertCountEquals(0)
    }

    @Test
    fun startMakesAJumpFromSettingsDropZoneAndRigAndOpensIt() {
        // The block's last expression, the new rig's id, becomes rigId, which the stored jump must
        // reference.
        val rigId = runBlocking {
            val dz = c.database.dropZoneDao().insert(
                DropZoneEntity(name = "Sora DZ", latitude = 46.0, longitude = 7.0, elevationM = 480.0, defaultAircraft = "Caravan"))
            // The highest stored jump number is 41, so the new jump is numbered 42.
            c.jumps.insert(JumpEntity(jumpNumber = 41, startedAt = 0))
            c.settings.update {
                // The exit altitude is checked on screen, while the deploy altitude, which is not
                // displayed, is checked in storage below.
                it.copy(activeDzId = dz, exitAltitudeFt = 12_000, deployFt = 4_000, defaultJumpType = JumpType.FREEFLY)
            }
            c.gear.insertRig(RigEntity(name = "Blue", isActive = true))
        }
        openLog()
        // Searches the unmerged semantics tree, so the label is found on its own node even when
        // its button merges its children's text.
        compose.shows("Start", unmerged = true).performClick()

        compose.shows("Jump #42")
        // The aircraft comes from the active drop zone's default, not from the settings.
        compose.shows("Caravan")
        compose.shows("Rig: Blue")
        compose.shows("Jump type: Freefly")
        compose.shows("12000")
        // The single call fails if the tap made no jump 42 or more than one.
        val jump = runBlocking { c.jumps.allLogged() }.single { it.jumpNumber == 42 }
        // The drop-zone name is copied from the active drop zone, and the source marks a jump
        // entered by hand.
        assertEquals(listOf("Sora DZ", "MANUAL", rigId, 4_000), listOf(jump.dzName, jump.source, jump.rigId, jump.deployAltitudeFt))
    }

    @Test
    fun flySightTrackIsImportedAndAForeignFileRefused() {
        // One file in the cache is reused for every pick, so the same URI is returned each time
        // with different contents.
        val file = File(app.cacheDir, "TRACK.CSV")
        // Writes the text when given and leaves the file untouched for null, taps Import, checks
        // that the screen asked for ACTION_OPEN_DOCUMENT, and answers that request with RESULT_OK
        // and the file's URI.
        fun pick(text: String?) {
            text?.let(file::writeText)
            compose.shows("Import").performClick()
            val activity = shadowOf(compose.activity)
            val request = activity.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        openLog()
        // A CSV with unrelated columns is read but rejected by its contents.
        pick("Date,Jump,Notes\n2024-05-30,3,fun\n")
        compose.shows("Not a FlySight TRACK.CSV file")
        // With the file deleted and pick(null) writing nothing, the returned URI points at no file
        // and the read itself fails.
        file.delete()
        pick(null)
        compose.shows("Couldn't read that file")

        pick(FlySightImportTest.flySightTrack())
        compose.shows("Jump #1")
        compose.shows("Climb → Freefall → Canopy → Landed", substring = true)
        val jump = runBlocking { c.jumps.allLogged() }.single()
        // The source, the freefall time and the number of stored track points all come from the
        // FlySightImportTest fixture.
        assertEquals(listOf("IMPORT", 47, 421), listOf(jump.source, jump.freefallSeconds, runBlocking { c.jumps.track(jump.id) }.size))
    }

    @Test
    fun comparedJumpsShowTheirChartsAndNumbers() {
        runBlocking {
            // insert returns the new row id that the track points are keyed to.
            val a = c.jumps.insert(JumpEntity(jumpNumber = 1, startedAt = at("2024-06-01")))
            val b = c.jumps.insert(JumpEntity(jumpNumber = 2, startedAt = at("2024-06-02")))
            c.jumps.addTrack(jumpTrack(a))
            // The second jump drifts twice as far at every moment.
            c.jumps.addTrack(jumpTrack(b).map { it.copy(latitude = 46.0 + (it.latitude - 46.0) * 2) })
        }
        openLog()
        // A long press on a row starts the comparison and asks for a second jump.
        compose.shows("Jump 1").performTouchInput { longClick() }
        compose.shows("Pick another jump")
        compose.shows("Jump 2").performClick()
        compose.shows("Compare").performClick()

        compose.shows("#1 ·", substring = true)
        compose.shows("#2 ·", substring = true)
        listOf("Side view (from exit)", "Height", "Fall rate", "Ground speed").forEach { compose.shows(it) }
        // Canopy glide from the points: 10 and 20 m forward per 5 m down.
        compose.shows("Canopy glide")
        // Jump 1 flies 10 m forward per 5 m down, giving 2.0; jump 2's doubled offsets from 46°
        // double each forward step, giving 4.0.
        compose.shows("2.0")
        compose.shows("4.0")
    }
}
