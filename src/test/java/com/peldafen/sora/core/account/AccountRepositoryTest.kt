/*
 * Runs AccountRepository against stubbed Google accounts and an in-process stub of the backend
 * host. It checks that sign-in failures reach the caller as SignInException with a readable
 * message, and that an unauthorized reply drops the stored account.
 */
package com.peldafen.sora.core.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.stubs.GoogleAccountsStub
import com.peldafen.sora.stubs.SoraBackendStub
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Sign-in failures and a session the server forgot. The account store is one DataStore per process;
 * the app's test application ([com.peldafen.sora.TestSoraApplication]) gives each test a fresh one.
 */
@RunWith(AndroidJUnit4::class)
class AccountRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val backend = SoraBackendStub()
    private lateinit var server: StubServer
    private lateinit var repo: AccountRepository

    @Before
    fun setUp() {
        // Starts each test with no Google account on the phone, which the first sign-in attempt
        // relies on.
        GoogleAccountsStub.reset()
        server = StubServer().route(SoraBackendStub.HOST, backend).start()
        repo = AccountRepository(app)
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun signInFailuresSayWhy() = runBlocking {
        // No Google account on the phone.
        try {
            repo.signIn(app); fail()
        } catch (e: SignInException) {
            assertTrue(e.message!!.startsWith("No Google account"))
        }
        // The server refuses: the message is the server's, nothing is stored.
        GoogleAccountsStub.addAccount("ann@example.com", "Ann Air")
        // Replaces the backend route with one that answers every request with 403 and an error
        // body; that body's message text is what SignInException must carry.
        server.route(SoraBackendStub.HOST) { StubServer.Response(403, """{"error":{"code":"banned","message":"Account suspended"}}""") }
        try {
            repo.signIn(app); fail()
        } catch (e: SignInException) {
            assertEquals("Account suspended", e.message)
        }
        assertNull(repo.current())
    }

    @Test
    fun aSessionTheServerForgotIsDroppedHereToo() = runBlocking {
        GoogleAccountsStub.addAccount("ann@example.com", "Ann Air")
        repo.signIn(app)

        // Emptying the stub's users leaves the app holding a session the server no longer knows,
        // so the next authenticated call fails as unauthorized.
        backend.users.clear()
        try {
            repo.updateProfile("Ann", null, null); fail()
        } catch (e: SoraApiException) {
            assertTrue(e.unauthorized)
        }
        // The account may be cleared after the exception reaches here, so the test waits with a
        // 15_000 limit; takeIf turns false into null, so the lambda yields a value only once the
        // account flow holds null.
        waitFor(15_000) { (repo.account.value == null).takeIf { it } }
        assertNull(repo.current())
    }
}
