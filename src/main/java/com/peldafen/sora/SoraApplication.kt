package com.peldafen.sora

import android.app.Application
import android.content.Context
import com.peldafen.sora.core.account.ProfileRepository
import com.peldafen.sora.util.CrashGuard
import com.peldafen.sora.util.Notifications
import com.peldafen.sora.work.WorkScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * The application: holds the [AppContainer] and starts what runs from the app's start — the error
 * log, the notification channels, the periodic weather refresh, the profile sync and the shares
 * still waiting for their upload.
 */
open class SoraApplication : Application() {

    lateinit var container: AppContainer
        private set

    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CrashGuard.handler)

    override fun onCreate() {
        super.onCreate()
        CrashGuard.install(this)
        container = AppContainer(this)
        Notifications.ensureChannels(this)
        WorkScheduler.schedulePeriodic(this)
        syncProfileOnChanges()
    }

    /**
     * Sends the profile's stats to the backend again whenever the logged jump count, the
     * "show me in the rankings" choice or the signed-in user changes, while someone is signed in,
     * and looks for newly earned badges each time; queues the shares left pending whenever a user
     * signs in.
     */
    private fun syncProfileOnChanges() {
        combine(
            container.jumps.observeLogged().map { it.size },
            SettingsShowInRankingsFlow(container.settings.settings),
            AccountUserIdFlow(container.account.account),
        ) { count, show, userId ->
            @Suppress("UNCHECKED_CAST")
            SyncProfileCombineLambda().invoke(count, show, userId, null) as Triple<Int, Boolean, Long?>
        }
            .distinctUntilChanged()
            .onEach { (_, _, userId) ->
                // Badges a newly logged jump earns wait in pendingBadges for the celebration; the
                // first pass only marks what is already earned as seen.
                container.profile.checkNewBadges(container.profile.badges())
                if (userId != null) ProfileRepository.scheduleSync(this)
            }
            .launchIn(appScope)
        // A jump whose link was reserved but whose upload never synced is queued again once someone
        // is signed in; only a change of user does it, so logging a jump restarts no upload.
        AccountUserIdFlow(container.account.account)
            .distinctUntilChanged()
            .onEach { userId -> if (userId != null) container.share.enqueuePending() }
            .launchIn(appScope)
    }
}

/**
 * Throws ClassCastException unless the application class is SoraApplication.
 */
val Context.appContainer: AppContainer
    get() = (applicationContext as SoraApplication).container
