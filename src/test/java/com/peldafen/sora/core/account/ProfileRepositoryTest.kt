package com.peldafen.sora.core.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.peldafen.sora.appContainer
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

@RunWith(AndroidJUnit4::class)
class ProfileRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val c get() = app.appContainer
    private val backend = SoraBackendStub()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        server = StubServer().route(SoraBackendStub.HOST, backend).start()
        GoogleAccountsStub.reset()
        runBlocking { c.account.clear() }
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun aNewlyLoggedJumpsBadgeIsQueuedForTheCelebration() {
        val profile = c.profile
        // Whatever is earned already only counts as seen.
        runBlocking { profile.checkNewBadges(profile.badges()) }

        runBlocking { c.jumpWithTrack(301, type = "Wingsuit") }

        // The application looks for new badges whenever the logged jumps change.
        waitUntil { profile.pendingBadges.value.isNotEmpty() }
        assertEquals(listOf("first_wingsuit"), profile.pendingBadges.value.map { it.badge.id })
    }

    @Test
    fun theSyncWorkerPublishesStatsAndTheRankingsShowMyRank() {
        GoogleAccountsStub.addAccount("ann@example.com", "Ann Air")
        runBlocking {
            c.account.signIn(app)
            c.settings.update { it.copy(showInRankings = true) }
            c.jumpWithTrack(302)
        }
        backend.users[99] = SoraBackendStub.User(99, "other", "Bo Base", "bo@example.com", null).apply {
            totalJumps = 5_000; ranked = true
        }

        val result = runBlocking { TestListenableWorkerBuilder<ProfileSyncWorker>(app).build().doWork() }

        assertEquals(ListenableWorker.Result.success(), result)
        val me = backend.users.values.single { it.email == "ann@example.com" }
        assertEquals(runBlocking { c.profile.totalJumps() }, me.totalJumps)
        assertTrue(me.ranked)
        waitUntil { c.profile.rankings.value?.rankings?.me != null }
        val rankings = c.profile.rankings.value!!.rankings
        assertEquals(MyRank(2, me.totalJumps), rankings.me)
        assertEquals(listOf("Bo Base", "Ann Air"), rankings.top.map { it.name })

        // Signed out, the public rankings still load, without an own rank.
        runBlocking { c.account.signOut(); c.profile.clearCache() }
        assertTrue(runBlocking { c.profile.fetchPublicRankings() })
        waitUntil { c.profile.rankings.value != null }
        assertEquals(2, c.profile.rankings.value!!.rankings.rankedJumpers)
        assertNull(c.profile.rankings.value!!.rankings.me)
    }
}
