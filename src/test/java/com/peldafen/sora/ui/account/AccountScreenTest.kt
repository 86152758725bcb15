/*
 * Drives the account and sharing screen of the running app against a stubbed backend and a stub
 * account list. It checks what the screen shows, what the backend stub holds and what the local
 * stores keep. Tests sign in either by tapping through the screen or directly with signedIn(), and
 * published() seeds a jump that is already uploaded so the list has something to show. Checks go
 * through eventually(), which waits in real time for other threads to answer.
 */
package com.peldafen.sora.ui.account

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.account.jumpWithTrack
import com.peldafen.sora.core.share.ShareOptions
import com.peldafen.sora.stubs.GoogleAccountsStub
import com.peldafen.sora.stubs.SoraBackendStub
import com.peldafen.sora.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Settings → "Account & sharing": sign-in, the public profile, shared jumps and deleting the
 * account. The default screen size: under a size qualifier, Compose never goes idle once the
 * deletion's confirmation dialog (which holds a text field) shows.
 */
@RunWith(AndroidJUnit4::class)
class AccountScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val backend = SoraBackendStub()
    /**
     * The backend stub is routed on the stub server, and tearDown closes the server after each
     * test.
     */
    private val server = StubServer().route(SoraBackendStub.HOST, backend).start()
    private val c get() = rule.activity.appContainer

    @Before
    fun setUp() {
        // The account stub is cleared and given exactly one account, so sign-in has a single
        // choice in every test.
        GoogleAccountsStub.reset()
        GoogleAccountsStub.addAccount("ann@example.com", "Ann Air")
    }

    @After
    fun tearDown() = server.close()

    private fun signedIn() = runBlocking { c.account.signIn(rule.activity) }

    /** A logged jump published as an unlisted link; its local id and share id. */
    private fun published(number: Int): Pair<Long, String> = runBlocking {
        val id = c.jumpWithTrack(number)
        c.share.upload(id, ShareOptions("unlisted"))
        // After the upload the local jump must carry a share id; the pair returns it with the
        // local id.
        id to c.jumps.get(id)!!.shareId!!
    }

    @Test
    fun signInShowsTheUserAndSignOutClearsIt() {
        rule.openAccount()
        rule.tap("Continue with Google")

        rule.eventually { rule.shown("ann@example.com") }
        // The signed-in user's name comes from the stubbed account.
        assertEquals("Ann Air", runBlocking { c.account.current() }!!.user.name)
        // Signing in created exactly one backend user, with the stub account's address.
        assertEquals("ann@example.com", backend.users.values.single().email)

        // The "Signed in" note covers the bottom of the screen until it goes.
        rule.mainClock.advanceTimeBy(5_000)
        rule.tap("Sign out")
        rule.eventually { rule.shown("Continue with Google") }
        assertNull(runBlocking { c.account.current() })
    }

    @Test
    fun profileEditsReachTheBackend() {
        signedIn()
        rule.openAccount()
        // The screen's refresh on opening writes the user it fetched back to the account, then asks
        // for the shared jumps: a write landing after the save below would take the handle away.
        rule.eventually { rule.shown("ann@example.com") && server.requests.any { it.path == "/api/jumps/mine" } }
        rule.type("Display name", "Ann")
        rule.type("Username", "Ann_Air")
        rule.tap("Public on my profile")
        rule.tap("Save profile")

        // The backend's single user object is read again after the save lands.
        val me = backend.users.values.single()
        rule.eventually { me.handle != null }
        // The username is expected back in lower case, and the public toggle sets the default
        // visibility to public.
        assertEquals(listOf("Ann", "ann_air", "public"), listOf(me.displayName, me.handle, me.defaultVisibility))
        rule.eventually { rule.shown("View my public profile") }
    }

    @Test
    fun sharedJumpsAreListedMadePrivateAndDeletedFromTheWeb() {
        signedIn()
        val (id, shareId) = published(201)
        rule.openAccount()
        rule.eventually { rule.shown("Jump #201 at Test DZ") }

        rule.onNodeWithContentDescription("More for Jump #201 at Test DZ").performScrollTo().performClick()
        rule.tap("Make: Only me")
        // The backend changes first; the local copy of the visibility follows and is checked
        // separately.
        rule.eventually { backend.jumps.getValue(shareId).visibility == "private" }
        rule.eventually { runBlocking { c.jumps.get(id)!!.shareVisibility } == "private" }

        rule.onNodeWithContentDescription("More for Jump #201 at Test DZ").performScrollTo().performClick()
        rule.tap("Delete from web")
        rule.tap("Delete")
        // Deleting removes the share on the backend and drops the row from the screen.
        rule.eventually { shareId !in backend.jumps && !rule.shown("Jump #201 at Test DZ") }
        // The local jump stays but loses its share id.
        rule.eventually { runBlocking { c.jumps.get(id)!!.shareId } == null }
    }

    @Test
    fun deletingTheAccountClearsLocalSharesAndTheProfileCache() {
        signedIn()
        val (id, _) = published(202)
        // Rankings are fetched first so the profile cache holds a value that deletion must clear.
        runBlocking { c.profile.fetchPublicRankings() }
        rule.openAccount()
        rule.eventually { rule.shown("Jump #202 at Test DZ") }
        rule.tap("Delete account and all shared jumps")
        // The confirmation word goes into the only text field inside the dialog.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("DELETE")
        rule.tap("Delete")

        rule.eventually { runBlocking { c.account.current() } == null }
        // The account and every shared jump are gone from the backend.
        assertTrue(backend.users.isEmpty() && backend.jumps.isEmpty())
        // Locally the jump keeps existing without its share id, and the rankings cache is empty
        // again.
        rule.eventually { runBlocking { c.jumps.get(id)!!.shareId } == null && c.profile.rankings.value == null }
    }
}
