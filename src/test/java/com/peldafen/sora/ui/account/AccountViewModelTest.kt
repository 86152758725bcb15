package com.peldafen.sora.ui.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.account.jumpWithTrack
import com.peldafen.sora.core.account.waitUntil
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
import org.junit.Test
import org.junit.runner.RunWith

/** Deleting the account, through the view model the account screen's confirmation calls. */
@RunWith(AndroidJUnit4::class)
class AccountViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val c get() = app.appContainer
    private val backend = SoraBackendStub()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        server = StubServer().route(SoraBackendStub.HOST, backend).start()
        GoogleAccountsStub.reset()
        GoogleAccountsStub.addAccount("ann@example.com", "Ann Air")
        runBlocking { c.account.clear(); c.account.signIn(app) }
    }

    @After
    fun tearDown() = server.close()

    private fun published(number: Int): Pair<Long, String> = runBlocking {
        val id = c.jumpWithTrack(number)
        c.share.upload(id, ShareOptions("unlisted"))
        id to c.jumps.get(id)!!.shareId!!
    }

    @Test
    fun deletingTheAccountClearsLocalSharesAndTheProfileCache() {
        val (id, _) = published(202)
        runBlocking { c.profile.fetchPublicRankings() }
        waitUntil { c.profile.rankings.value != null }
        val vm = AccountViewModel(c)

        vm.deleteAccount()

        waitUntil { vm.message.value?.startsWith("Account deleted") == true }
        assertTrue(backend.users.isEmpty() && backend.jumps.isEmpty())
        waitUntil { c.account.account.value == null }
        assertNull(runBlocking { c.jumps.get(id)!!.shareId })
        waitUntil { c.profile.rankings.value == null }
    }
}
