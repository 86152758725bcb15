package com.peldafen.sora.ui.profile

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.account.jumpWithTrack
import com.peldafen.sora.stubs.GoogleAccountsStub
import com.peldafen.sora.stubs.SoraBackendStub
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.openTab
import com.peldafen.sora.ui.account.shown
import com.peldafen.sora.ui.account.startApp
import com.peldafen.sora.ui.account.tap
import com.peldafen.sora.ui.account.type
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The profile: a new badge's celebration in the app's shell leading to it, the name, and (Log tab
 * → profile button) the rankings. The photo is not shown here: the picked picture reaches
 * ProfileRepository.setPhoto, but the host's ImageDecoder can't decode it (null with Robolectric's
 * legacy graphics, a dead JVM with its native graphics).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val backend = SoraBackendStub()
    private val server = StubServer().route(SoraBackendStub.HOST, backend).start()
    private val c get() = rule.activity.appContainer

    @Before
    fun setUp() {
        GoogleAccountsStub.reset()
        GoogleAccountsStub.addAccount("ann@example.com", "Ann Air")
    }

    @After
    fun tearDown() = server.close()

    /** The Log tab's profile button, which shows the signed-in user's initial. */
    private fun openProfile() {
        rule.openTab("Log")
        rule.onNode(hasClickAction() and hasText("A")).performClick()
        rule.eventually { rule.shown("Your name") }
    }

    @Test
    fun aNewBadgeIsCelebratedAndTheNameIsSaved() {
        rule.startApp()
        // Whatever is earned already only counts as seen.
        runBlocking { c.profile.checkNewBadges(c.profile.badges()) }
        runBlocking { c.jumpWithTrack(301, type = "Wingsuit") }

        rule.eventually { rule.shown("See all badges") }
        assertTrue("first_wingsuit" in c.profile.pendingBadges.value.map { it.badge.id })
        rule.tap("See all badges")
        rule.eventually { rule.shown("Your name") }
        rule.type("Your name", "Ann")
        rule.tap("Save name")
        rule.eventually { runBlocking { c.settings.current() }.profileName == "Ann" }
    }

    @Test
    fun rankedJumpersSeeTheirRankAndSignedOutThePublicRankingsStillLoad() {
        runBlocking { c.account.signIn(rule.activity); c.jumpWithTrack(302) }
        backend.users[99] = SoraBackendStub.User(99, "other", "Bo Base", "bo@example.com", null).apply {
            totalJumps = 5_000; ranked = true
        }
        rule.startApp()
        openProfile()

        // The choice reaches the backend through ProfileSyncWorker.
        rule.tap("Show me in the rankings")
        val me = backend.users.values.first { it.email == "ann@example.com" }
        // The phone is online: the queued sync's network constraint is met.
        val wm = WorkManager.getInstance(rule.activity)
        rule.eventually {
            wm.getWorkInfosForUniqueWork("profile_sync").get().filter { it.state == WorkInfo.State.ENQUEUED }
                .forEach { runCatching { WorkManagerTestInitHelper.getTestDriver(rule.activity)!!.setAllConstraintsMet(it.id) } }
            me.ranked
        }
        assertEquals(302, me.totalJumps)
        rule.tap("See all rankings")
        rule.eventually { rule.shown("You: 🥈 #2 with 302 jumps") }
        assertTrue(rule.shown("Bo Base"))
        // The screen's signed-in refresh on entry and the queued syncs have ended, so none of them
        // writes the signed-in rankings back after the sign-out.
        rule.eventually {
            rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() &&
                wm.getWorkInfosForUniqueWork("profile_sync").get().none { it.state == WorkInfo.State.RUNNING }
        }

        runBlocking { c.account.signOut(); c.profile.clearCache() }
        // Refresh reads the account, which reaches AccountRepository.account a moment after the sign-out.
        rule.eventually { c.account.account.value == null }
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.eventually { rule.shown("By total jumps · 2 jumpers ranked", substring = true) && !rule.shown("You:", substring = true) }
        assertTrue(rule.shown("Ann Air"))
    }
}
