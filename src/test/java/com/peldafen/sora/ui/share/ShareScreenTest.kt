/*
 * Exercises the app's share flows under Robolectric against SoraBackendStub, which is routed
 * through a StubServer: publishing a jump's replay link, taking a shared link down, rendering
 * every card format, sharing a jump without a track, sharing a track as an image, and sharing a
 * jump's location live from the Jump tab. Before each test, setUp leaves a single Google account
 * in GoogleAccountsStub, and the tests that need the backend sign in through the app container
 * first. openShareSheet and tapEnabled drive the UI to the sheet and wait for its buttons to
 * enable; sent() then takes the next started activity and checks that it is a chooser wrapping an
 * ACTION_SEND of a FileProvider uri. The assertions read both the app's database and the records
 * the backend stub kept.
 */
package com.peldafen.sora.ui.share

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.TestSoraApplication
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.account.jumpWithTrack
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.share.CardFormat
import com.peldafen.sora.core.share.ShareOptions
import com.peldafen.sora.jump.JumpTrackingService
import com.peldafen.sora.stubs.GoogleAccountsStub
import com.peldafen.sora.stubs.SoraBackendStub
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.openTab
import com.peldafen.sora.ui.account.shown
import com.peldafen.sora.ui.account.startApp
import com.peldafen.sora.ui.account.tap
import com.peldafen.sora.ui.log.described
import com.peldafen.sora.ui.log.shows
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Share sheets from a jump's detail and a track's detail, a shared link taken down, and a jump's live location from the Jump tab. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ShareScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val backend = SoraBackendStub()
    private val server = StubServer().route(SoraBackendStub.HOST, backend).start()
    /**
     * Getters rather than stored values, because the activity exists only once the rule has
     * launched it.
     */
    private val c get() = rule.activity.appContainer
    private val app get() = rule.activity.application

    @Before
    fun setUp() {
        // Clears accounts left by an earlier test, so the account added next is the only one the
        // stub holds.
        GoogleAccountsStub.reset()
        GoogleAccountsStub.addAccount("ann@example.com", "Ann Air")
    }

    @After
    fun tearDown() = server.close()

    /**
     * signIn suspends and needs the activity; runBlocking finishes it before any UI step runs.
     */
    private fun signedIn() = runBlocking { c.account.signIn(rule.activity) }

    /** Log tab → the jump's row → its share button. */
    private fun openShareSheet(number: Int) {
        rule.startApp()
        rule.openTab("Log")
        // The logbook lists the stored jumps, and the jump's page offers its actions, once each has
        // read them from the database.
        rule.shows("Jump $number").performClick()
        rule.described("Share jump").performClick()
        // The title confirms that the sheet belongs to this jump number and not to another row.
        rule.eventually { rule.shown("Share jump #$number") }
    }

    /** Taps [text] once its button is enabled (the card preview has rendered). */
    private fun tapEnabled(text: String) {
        // onAllNodes returns an empty list instead of throwing while the button is still disabled
        // or absent, so eventually can keep polling.
        rule.eventually { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    /** The share sheet the app opened last: ACTION_SEND of a FileProvider image. */
    private fun sent(): Pair<Intent, Uri> {
        var chooser: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept in a var that the
        // lambda assigns.
        rule.eventually { chooser = shadowOf(app).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The uri must come from the app's FileProvider, whose authority is the package name
        // followed by ".files".
        assertEquals("${app.packageName}.files", uri.authority)
        return send to uri
    }

    @Test
    fun publishingAReplayLinkUploadsPayloadAndCardAndStoresTheLink() {
        signedIn()
        // Stores jump 101 together with a track and returns its row id; the point count asserted
        // below expects that track to hold 20 points.
        val id = runBlocking { c.jumpWithTrack(101) }
        openShareSheet(101)
        tapEnabled("Share link + image")

        val (send, _) = sent()
        val stored = runBlocking { c.jumps.get(id)!! }
        // getValue throws when the backend has nothing under the stored share id, so a failed
        // upload fails the test here.
        val online = backend.jumps.getValue(stored.shareId!!)
        assertEquals("Jump #101 at Test DZ", online.title)
        // All 20 track points went up, and the card is the 1200×630 link preview.
        assertEquals(20, Regex("\"t\":\\[([^]]*)]").find(online.payload["track"].toString())!!.groupValues[1].split(',').size)
        val card = BitmapFactory.decodeByteArray(online.image, 0, online.image!!.size)
        assertEquals(1200 to 630, card.width to card.height)
        assertEquals("https://links.example/sora/j/${stored.shareId}", stored.shareUrl)
        // The message text must end with the stored link, so the link goes out alongside the card
        // image.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(stored.shareUrl!!))
    }

    @Test
    fun takingDownTheSharedLinkDeletesTheOnlineCopyAndSaysSo() {
        signedIn()
        val shareId = runBlocking {
            val id = c.jumpWithTrack(102)
            // Uploads directly through the container, so the jump already has a share id before
            // the screen opens.
            c.share.upload(id, ShareOptions("unlisted"))
            c.jumps.get(id)!!.shareId!!
        }
        rule.startApp()
        rule.openTab("Log")
        rule.shows("Jump 102").performClick()
        rule.tap("Take down the shared link")
        // The first tap asks for confirmation and this one confirms the takedown.
        rule.tap("Take down")
        // The card goes with the share id; the message stays.
        rule.eventually { rule.shown("Online copy deleted — the link no longer works") && !rule.shown("Share link ›") }
        // The backend's copy is gone as well, not only the screen's card.
        assertTrue(shareId !in backend.jumps)
    }

    @Test
    fun jumpCardsRenderInEachFormatAndGoOutAsImages() {
        // No sign-in here: sharing an image only works without an account.
        runBlocking { c.jumpWithTrack(103) }
        openShareSheet(103)
        for (format in CardFormat.entries) {
            // Each format is chosen by its label; sent() consumes the chooser it finds, so every
            // iteration sees only its own share.
            rule.tap(format.label)
            tapEnabled("Share image only")
            val (_, uri) = sent()
            assertEquals("sora-jump.jpg", uri.lastPathSegment)
            // Every format writes to the same cache file, so the decoded size shows which format
            // was written last.
            val bmp = BitmapFactory.decodeFile(File(app.cacheDir, "exports/sora-jump.jpg").path)
            assertEquals(format.width to format.height, bmp.width to bmp.height)
        }
    }

    @Test
    fun aJumpLoggedWithoutATrackStillGoesOutAsAnImage() {
        // A bare JumpEntity without any track points, to check that the card still renders and
        // goes out.
        runBlocking { c.jumps.insert(JumpEntity(jumpNumber = 104, startedAt = 1_700_000_000_000L, dzName = "Test DZ")) }
        openShareSheet(104)
        tapEnabled("Share image only")
        val (_, uri) = sent()
        assertEquals("sora-jump.jpg", uri.lastPathSegment)
    }

    @Test
    fun aTrackBecomesAnActivityImage() {
        val t0 = 1_700_000_000_000L
        runBlocking {
            // 30 points, each 3e-4° further north, 1 m higher and 10 s later than the last, so the
            // track spans 0.0087° (about 0.97 km) and 290 s.
            c.places.add(PlaceType.TRACK, "Walk to the DZ", (0 until 30).map { i -> PlacePoint(46.0 + i * 3e-4, 7.0, ele = 500.0 + i, t = t0 + i * 10_000) })
        }
        rule.startApp()
        rule.openTab("Log")
        rule.tap("Tracks")
        rule.eventually { rule.shown("Walk to the DZ") }
        rule.tap("Walk to the DZ")
        rule.tap("📸 Share image")
        // The leading space tells the sheet's button apart from the page's "📸 Share image" button;
        // hasText matches the whole text here.
        tapEnabled(" Share image")

        val (send, _) = sent()
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Walk to the DZ"))
    }

    @Test
    fun aJumpSharedLiveSendsItsPointsUntilStopped() {
        signedIn()
        // Location permissions are granted up front, so the jump can start tracking without a
        // system prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        runBlocking { c.dropZones.create("Lake DZ", GeoPoint(45.0, 9.0)) }
        rule.startApp()
        rule.openTab("Jump")
        // The start names the live session after the active drop zone and the switch needs the
        // account: both reach the screen's view model a moment after it opens.
        rule.eventually { rule.shown("Lake DZ") && rule.shown("Sends a link that shows where you are while it runs") }
        // The switch itself carries no label, so it is found as the toggleable node beside the
        // "Share your jump live" text.
        rule.onNode(isToggleable() and hasAnySibling(hasText("Share your jump live"))).performScrollTo().performClick()
        // The button's own action: a tap could land elsewhere while the cards above still move it.
        rule.onNodeWithText("START JUMP").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

        // The system starts the tracking service the screen asked for; the GPS then reports fixes.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        // Hands the recorded intent to the tracking service, which Robolectric would otherwise
        // never create.
        TestSoraApplication.startService(JumpTrackingService::class.java, intent)
        val lm = app.getSystemService(LocationManager::class.java)
        rule.eventually {
            // Each poll lets the main looper run for 200 ms and then feeds a fresh fix stamped
            // with the current time, until the backend holds points.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 45.005; longitude = 9.0; altitude = 600.0; accuracy = 4f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = System.nanoTime()
            })
            // singleOrNull stays null while there are no sessions or more than one, so the poll
            // only succeeds with exactly one session holding points.
            backend.live.values.singleOrNull()?.points?.isNotEmpty() == true
        }
        val session = backend.live.values.single()
        assertEquals("jump" to "Jump at Lake DZ", session.kind to session.title)

        // The live screen is locked; holding the ring unlocks its controls.
        rule.eventually { rule.onAllNodes(hasContentDescription("Hold to unlock controls")).fetchSemanticsNodes().isNotEmpty() }
        // The finger goes down on the ring, the main clock jumps 2.5 s to pass the hold, and the
        // finger lifts on the root because the ring node is gone by then.
        rule.onNodeWithContentDescription("Hold to unlock controls").performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(2_500)
        // The ring has given way to the controls by now: the finger lifts off the screen itself.
        rule.onAllNodes(isRoot()).onFirst().performTouchInput { up() }
        rule.tap("Stop")
        // The session object is the backend's own record, so ended turns true once the stop
        // reaches the backend.
        rule.eventually { session.ended }
    }
}
