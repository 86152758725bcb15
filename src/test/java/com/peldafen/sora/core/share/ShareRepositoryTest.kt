/*
 * Checks that a share upload failing with 503 stays queued as unique WorkManager work and succeeds
 * on retry. WorkManager runs with a synchronous executor, and work starts only when the test
 * driver marks its constraints met. The same host is re-routed twice: first to a handler that
 * always answers 503, then back to the recording backend. This lets one worker see a failure and
 * then a success. The single account is signed in before each test.
 */
package com.peldafen.sora.core.share

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.account.jumpWithTrack
import com.peldafen.sora.stubs.GoogleAccountsStub
import com.peldafen.sora.stubs.SoraBackendStub
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** A replay link's upload when the backend is down: queued in ShareUploadWorker, which retries it. */
@RunWith(AndroidJUnit4::class)
class ShareRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use reads the application's container anew.
     */
    private val c get() = app.appContainer
    private val backend = SoraBackendStub()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // This must run before any WorkManager.getInstance call, so the test instance with the
        // synchronous executor is the one used.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = StubServer().route(SoraBackendStub.HOST, backend).start()
        GoogleAccountsStub.reset()
        GoogleAccountsStub.addAccount("ann@example.com", "Ann Air")
        runBlocking { c.account.clear(); c.account.signIn(app) }
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun a503LeavesTheUploadQueuedAndTheWorkerRetriesIt() {
        val id = runBlocking { c.jumpWithTrack(102) }
        // Routing the host again replaces its handler, so every request from now on gets an empty
        // 503.
        server.route(SoraBackendStub.HOST) { StubServer.Response(503, "") }

        val result = runBlocking { c.share.upload(id, ShareOptions("unlisted")) }

        assertFalse(result.uploaded)
        // A share id is stored on the jump even though the upload failed, and it is used later to
        // find the jump on the backend.
        val shareId = runBlocking { c.jumps.get(id)!!.shareId!! }
        val wm = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // The work name is built from the jump id, so single() also checks that exactly one upload
        // is queued.
        val work = wm.getWorkInfosForUniqueWork(ShareRepository.workName(id)).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        // Still 503 when the worker runs: it asks to be run again.
        driver.setAllConstraintsMet(work.id)
        // runAttemptCount 1 together with ENQUEUED means the worker ran once and asked to be
        // retried. The lambda yields the info only when both hold.
        waitFor(15_000) { wm.getWorkInfoById(work.id).get()!!.takeIf { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }

        server.route(SoraBackendStub.HOST, backend)
        // The retry reaches the test scheduler only after its row reads ENQUEUED, and a start asked
        // before that is dropped, so the wait asks again while the work still waits.
        waitFor(15_000) {
            val info = wm.getWorkInfoById(work.id).get()!!
            if (info.state == WorkInfo.State.ENQUEUED) driver.setAllConstraintsMet(work.id)
            info.takeIf { it.state == WorkInfo.State.SUCCEEDED }
        }
        // The backend stores the jump under the share id that was assigned locally before the
        // first failure.
        assertTrue(backend.jumps.containsKey(shareId))
        // The synced time is set once the worker's upload has succeeded.
        assertNotNull(runBlocking { c.jumps.get(id)!!.shareSyncedAt })
    }
}
