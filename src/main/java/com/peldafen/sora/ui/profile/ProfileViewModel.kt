package com.peldafen.sora.ui.profile

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.account.Account
import com.peldafen.sora.core.account.CachedRankings
import com.peldafen.sora.core.account.ProfileRepository
import com.peldafen.sora.core.calc.Achievements
import com.peldafen.sora.core.calc.BadgeState
import com.peldafen.sora.core.calc.Trajectory
import com.peldafen.sora.util.CrashGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Profile screen state: account, rankings, badges, stats and jump trajectories, plus user actions
 * that edit settings and the profile.
 */
class ProfileViewModel(private val c: AppContainer) : ViewModel() {
    val account: StateFlow<Account?> = c.account.account

    /** Last-known rankings, as cached by the profile repository. */
    val rankings: StateFlow<CachedRankings?> = c.profile.rankings

    /** True while a refresh or a photo update is running. */
    val busy = MutableStateFlow(false)

    /** Status line for the user; null when there is nothing to show. */
    val message = MutableStateFlow<String?>(null)

    /** Logged jumps from the local database, shared while anyone is subscribed. */
    private val jumps = c.jumps.observeLogged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Badges are derived from the logged jumps and tracks rather than stored.
     *  Computed off the main thread. */
    val badges: StateFlow<List<BadgeState>> =
        combine(jumps, c.places.observeTracks()) { jumps, tracks ->
            Achievements.evaluate(
                jumps,
                tracks.map { ProfileRepository.trackInfo(it) },
            )
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null until the first list of jumps has been summarised.
     */
    val stats: StateFlow<ProfileStats?> = jumps
        .map { ProfileStats.of(it) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Each jump's projected trajectory, memoised by jump id. A null entry means
     * the jump's track was too short to draw, so it is not queried again.
     */
    private val trackCache = HashMap<Long, JumpTrajectory?>()

    /**
     * Side and top views of the most recent jumps' recorded tracks. Built in
     * [kotlinx.coroutines.flow.mapLatest] so a new emission cancels a stale
     * build; projections are reused from [trackCache].
     */
    val trajectories: StateFlow<List<JumpTrajectory>?> =
        jumps.mapLatest { all ->
            all.sortedByDescending { it.startedAt }.take(MAX_TRAJECTORIES).mapNotNull { j ->
                val cached = synchronized(trackCache) {
                    // A stored null means the jump's track was too short, so presence is checked
                    // separately from the value to tell "cached as null" apart from "never built".
                    if (trackCache.containsKey(j.id)) trackCache[j.id] else null
                }
                // A cached null returns null here, which mapNotNull drops, so short tracks are
                // never read again.
                if (cached != null || synchronized(trackCache) { trackCache.containsKey(j.id) }) {
                    return@mapNotNull cached
                }
                // A failed track read falls back to an empty list, so it is cached as null like a
                // short track and not retried.
                val built = runCatching { c.jumps.track(j.id) }
                    .getOrDefault(emptyList())
                    .takeIf { it.size >= 5 }
                    ?.let {
                        // Each view is thinned to 160 points.
                        JumpTrajectory(
                            j,
                            Trajectory.thin(Trajectory.sideView(it), 160),
                            Trajectory.thin(Trajectory.topView(it), 160),
                        )
                    }
                // Nulls are stored too, so the cache remembers jumps that cannot be drawn.
                synchronized(trackCache) { trackCache[j.id] = built }
                built
            }
        }
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun setShowBadgesPublic(on: Boolean) = viewModelScope.launch(CrashGuard.handler) {
        c.settings.update { it.copy(showBadgesPublic = on) }
    }

    fun setPhoto(uri: Uri) = viewModelScope.launch(CrashGuard.handler) {
        busy.value = true
        val ok = c.profile.setPhoto(uri)
        message.value = if (ok) "Profile photo updated" else "Couldn't read that picture"
        busy.value = false
    }

    fun removePhoto() = viewModelScope.launch(CrashGuard.handler) {
        c.profile.removePhoto()
        message.value = "Profile photo removed"
    }

    fun setName(name: String) = viewModelScope.launch(CrashGuard.handler) {
        // Whitespace is trimmed before the 60-character cap, so "  Ann  " is stored as "Ann".
        val cleaned = name.trim().take(60)
        c.settings.update { it.copy(profileName = cleaned) }
        // The local setting is written first, so a failed online update still leaves the name
        // saved on this phone.
        if (c.account.current() != null) {
            runCatching { c.account.updateProfile(cleaned, null, null) }.onFailure {
                message.value = "Saved on this phone; it goes online when there is a connection"
            }
        }
    }

    /** Opt in or out of the rankings; it takes effect on the next sync. */
    fun setRanked(on: Boolean) = viewModelScope.launch(CrashGuard.handler) {
        c.settings.update { it.copy(showInRankings = on) }
        message.value = if (on) "You'll appear in the rankings once synced"
        else "Removed from the rankings once synced"
    }

    /**
     * Syncs the profile when signed in, otherwise fetches the public rankings.
     * A failed fetch leaves the cached rankings in place and, unless [quiet],
     * says so.
     */
    fun refresh(quiet: Boolean = false) = viewModelScope.launch(CrashGuard.handler) {
        busy.value = true
        // Signed-in users sync their own profile; everyone else only fetches the public rankings.
        val ok = if (c.account.current() != null) c.profile.sync()
        else c.profile.fetchPublicRankings()
        busy.value = false
        if (!ok && !quiet) {
            message.value = "Offline — showing the last rankings saved on this phone"
        }
    }

    companion object {
        /**
         * Upper bound on how many of the most recent jumps get trajectories built.
         */
        const val MAX_TRAJECTORIES = 60
    }
}
