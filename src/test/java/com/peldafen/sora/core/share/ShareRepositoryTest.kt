package com.peldafen.sora.core.share

import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import java.io.File
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.account.Visibility
import com.peldafen.sora.core.account.jumpWithTrack
import com.peldafen.sora.core.account.onIo
import com.peldafen.sora.core.account.waitUntil
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.stubs.GoogleAccountsStub
import com.peldafen.sora.stubs.SoraBackendStub
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.share.ShareTrackCard
import com.peldafen.sora.ui.share.shareJump
import com.peldafen.sora.ui.share.shareJumpImage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ShareRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val c get() = app.appContainer
    private val backend = SoraBackendStub()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // FileProvider keeps the first test's folders for its authority; each test has its own.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = StubServer().route(SoraBackendStub.HOST, backend).start()
        GoogleAccountsStub.reset()
        GoogleAccountsStub.addAccount("ann@example.com", "Ann Air")
        runBlocking { c.account.clear(); c.account.signIn(app) }
    }

    @After
    fun tearDown() = server.close()

    /** The share sheet the jump went out through: ACTION_SEND of a FileProvider image. */
    private fun sentImage(): Pair<Intent, Uri> {
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.files", uri.authority)
        return send to uri
    }

    @Test
    fun publishingAReplayLinkUploadsPayloadAndCardAndStoresTheLink() {
        val id = runBlocking { c.jumpWithTrack(101) }
        val jump = runBlocking { c.jumps.get(id)!! }
        val status = mutableStateOf<String?>(null)

        onIo {
            shareJump(
                c, id, jump, "Ab12Cd34Ef", Visibility.PUBLIC, c.settings.current(), "Ann", "k",
                mutableStateOf(false), status, mutableStateOf(CardMap.STREETS), mutableStateOf(CardFormat.POST),
                mutableStateOf(null), mutableStateOf(null), mutableStateOf(false), mutableStateOf(true),
            )
        }

        assertEquals("Link ready", status.value)
        val online = backend.jumps.getValue("Ab12Cd34Ef")
        assertEquals("public", online.visibility)
        assertEquals("Jump #101 at Test DZ", online.title)
        assertEquals(20, online.payload["track"].toString().let { Regex("\"t\":\\[([^]]*)]").find(it)!!.groupValues[1].split(',').size })
        // The card uploaded is the 1200×630 link preview.
        val card = BitmapFactory.decodeByteArray(online.image, 0, online.image!!.size)
        assertEquals(1200 to 630, card.width to card.height)
        val stored = runBlocking { c.jumps.get(id)!! }
        assertEquals("https://links.example/sora/Ab12Cd34Ef", stored.shareUrl)
        assertNotNull(stored.shareSyncedAt)
        val (send, _) = sentImage()
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://links.example/sora/Ab12Cd34Ef"))
    }

    @Test
    fun a503LeavesTheUploadQueuedAndTheWorkerRetriesIt() {
        val id = runBlocking { c.jumpWithTrack(102) }
        server.route(SoraBackendStub.HOST) { StubServer.Response(503, "") }

        val result = runBlocking { c.share.upload(id, ShareOptions("unlisted")) }

        assertFalse(result.uploaded)
        val shareId = runBlocking { c.jumps.get(id)!!.shareId!! }
        val wm = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val work = wm.getWorkInfosForUniqueWork(ShareRepository.workName(id)).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        // Still 503 when the worker runs: it asks to be run again.
        driver.setAllConstraintsMet(work.id)
        waitUntil { wm.getWorkInfoById(work.id).get()!!.let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }

        server.route(SoraBackendStub.HOST, backend)
        driver.setInitialDelayMet(work.id)
        driver.setAllConstraintsMet(work.id)
        waitUntil { wm.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertTrue(backend.jumps.containsKey(shareId))
        assertNotNull(runBlocking { c.jumps.get(id)!!.shareSyncedAt })
    }

    @Test
    fun jumpCardsRenderInEachFormatAndGoOutAsImages() {
        val id = runBlocking { c.jumpWithTrack(103) }
        val jump = runBlocking { c.jumps.get(id)!! }
        val settings = runBlocking { c.settings.current() }
        for (format in CardFormat.entries) {
            val status = mutableStateOf<String?>(null)
            onIo { shareJumpImage(mutableStateOf(false), c, id, settings, "Ann", jump, mutableStateOf(format), mutableStateOf(CardMap.TOPO), status) }
            assertEquals(null, status.value)
            val (_, uri) = sentImage()
            assertEquals("sora-jump.jpg", uri.lastPathSegment)
            val bmp = BitmapFactory.decodeFile(File(app.cacheDir, "exports/sora-jump.jpg").path)
            assertEquals(format.width to format.height, bmp.width to bmp.height)
        }
    }

    @Test
    fun aTrackBecomesAnActivityImage() {
        val t0 = 1_700_000_000_000L
        val placemarkId = runBlocking {
            c.places.add(PlaceType.TRACK, "Walk to the DZ", (0 until 30).map { i -> PlacePoint(46.0 + i * 3e-4, 7.0, ele = 500.0 + i, t = t0 + i * 10_000) })
        }
        val settings = runBlocking { c.settings.current() }

        val card = onIo { ShareTrackCard(c, placemarkId, settings, mutableStateOf(c.account.account.value))() }!!
        assertEquals("Walk to the DZ", card.title)
        assertTrue(card.subtitle.endsWith("Ann Air"))
        assertEquals(listOf("Distance", "Moving time", "Pace"), card.big.map { it.label })

        val image = onIo { c.share.activityRenderer.render(card, ActivityFormat.STORY, ActivityBackground.DARK, CardMap.SATELLITE, null) }
        assertEquals(1080 to 1920, image.width to image.height)
    }
}
