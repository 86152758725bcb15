/*
 * Tests LiveShare against a local backend stub routed through StubServer. A signed-in share is
 * started, fed points and stopped. Uploads run off the test thread, so the test polls the
 * backend's recorded session with waitFor. The second test refuses the first PUT registration with
 * a 422. It checks that points fed meanwhile are kept and sent once a later registration gets
 * through.
 */
package com.peldafen.sora.core.share

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.account.AccountRepository
import com.peldafen.sora.core.account.LivePoint
import com.peldafen.sora.stubs.GoogleAccountsStub
import com.peldafen.sora.stubs.SoraBackendStub
import com.peldafen.sora.stubs.StubServer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LiveShareTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aLiveJumpShareSendsItsPointsAndEnds() {
        val backend = SoraBackendStub()
        // use closes the server when the block ends, even if an assertion fails inside it.
        StubServer().route(SoraBackendStub.HOST, backend).start().use {
            val live = signedInShare()

            // start returns a nullable state, so a failed start fails the test at this line.
            val state = live.start(LiveKind.JUMP, "Jump at Test DZ")!!
            assertEquals("https://app.example/sora/live/${state.id}", state.url)
            // 500 ms after the first, the second sample is within the jump interval and skipped.
            val t0 = 1_700_000_000_000L
            live.feed(LiveKind.JUMP, LivePoint(t0, 51.5, -0.1, alt = 4000.0, ph = "FREEFALL"))
            live.feed(LiveKind.JUMP, LivePoint(t0 + 500, 51.5, -0.1, alt = 3950.0, ph = "FREEFALL"))
            live.feed(LiveKind.JUMP, LivePoint(t0 + 1_000, 51.5001, -0.1001, alt = 3900.0, ph = "BOGUS"))
            live.stop(LiveKind.JUMP)
            // stop clears the state at once, while the end reaches the backend later, hence the
            // wait below.
            assertNull(live.state.value)

            waitFor { backend.live[state.id]?.ended == true }
            // getValue cannot miss here, because the wait above only returns once the session
            // exists and is ended.
            val session = backend.live.getValue(state.id)
            assertEquals("Jump at Test DZ", session.title)
            assertEquals("jump", session.kind)
            assertEquals(listOf(t0, t0 + 1_000), session.points.map { it["t"].toString().toLong() })
            // An unknown phase is dropped before sending.
            assertEquals(null, session.points[1]["ph"])
        }
    }

    @Test
    fun pointsFedWhileRegistrationIsRejectedAreSentOnceItSucceeds() {
        val backend = SoraBackendStub()
        // The first registration is refused as invalid; everything else reaches the backend.
        val refused = AtomicBoolean(false)
        StubServer().route(SoraBackendStub.HOST) { r ->
            if (r.method == "PUT" && "/live/" in r.path && refused.compareAndSet(false, true)) StubServer.Response(422, """{"error":"invalid"}""")
            else backend.handle(r)
        }.start().use { server ->
            val live = signedInShare()

            val state = live.start(LiveKind.JUMP, "Jump at Test DZ")!!
            val t0 = 1_700_000_000_000L
            live.feed(LiveKind.JUMP, LivePoint(t0, 51.5, -0.1, alt = 4000.0))
            live.feed(LiveKind.JUMP, LivePoint(t0 + 1_000, 51.5001, -0.1001, alt = 3900.0))
            // Waits until the refusal has really happened, so the stop is asked for while the
            // uploader still holds unsent points.
            waitFor { refused.get() }
            // The uploader ends the share on its next round, after backing off from the refusal.
            live.stopAfter(LiveKind.JUMP, 0)

            // The 30 s limit, three times the default, leaves room for the uploader's backoff
            // after the refusal.
            waitFor(30_000) { server.requests.any { it.path.endsWith("/live/${state.id}/end") } }
            // Both timestamps arrive, so neither point was lost when the first registration was
            // refused.
            assertEquals(listOf(t0, t0 + 1_000), backend.live[state.id]?.points?.map { it["t"].toString().toLong() })
        }
    }

    /** A live share for Ann, signed in through the accounts stand-in. */
    private fun signedInShare(): LiveShare {
        // The accounts stub is shared across tests, so it is reset before the single account is
        // added.
        GoogleAccountsStub.reset()
        GoogleAccountsStub.addAccount("ann@example.com", "Ann Air")
        val account = AccountRepository(app)
        // clear runs before signIn so that no account stored by an earlier test carries over.
        runBlocking { account.clear(); account.signIn(app) }
        // The signed-in account is published asynchronously, so this polls until it is set before
        // building LiveShare.
        waitFor { account.account.value != null }
        return LiveShare(app, account)
    }

    /**
     * Polls every 20 ms and throws IllegalStateException "timed out" once timeoutMs has passed.
     * The condition is checked before the deadline, so a condition that already holds returns at
     * once.
     */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
