package com.peldafen.sora.core.share

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.peldafen.sora.core.account.AccountRepository
import com.peldafen.sora.core.account.LivePoint
import com.peldafen.sora.core.account.SoraApiException
import com.peldafen.sora.util.CrashGuard
import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Dedicated Preferences DataStore for live-share state. */
internal val Context.liveStore: DataStore<Preferences> by preferencesDataStore(name = "sora_live")

/**
 * Live position sharing for the running map screens.
 *
 * A session is created by [start]; the screen then feeds throttled position samples via [feed].
 * A background uploader drains the buffer every few seconds so the page stays near real-time
 * without a connection per point.
 */
class LiveShare(
    private val context: Context,
    private val account: AccountRepository,
) {
    companion object {
        const val AFTER_LANDING_MS = 30L * 60_000
        /** Minimum spacing between fed samples in normal mode. */
        const val TRACK_INTERVAL_MS = 3_000L
        /** Minimum spacing between fed samples in jump mode. */
        const val JUMP_INTERVAL_MS = 900L
        /** Flush cadence for the live buffer. */
        const val FLUSH_MS = 5_000L
        /** A session with no fresh position for this long and nothing left to send is ended. */
        const val IDLE_STOP_MS = 30L * 60_000
        /** Points per upload. */
        const val BATCH = 300
        /** Upper bound for the flush delay after repeated failures. */
        const val MAX_BACKOFF_MS = 60_000L

        /** Share ids are opaque and unguessable. */
        private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
        private val random = SecureRandom()

        fun newId(): String = buildString {
            // 12 symbols from a 57-symbol alphabet give 57^12, about 1.2 × 10^21 possible ids.
            repeat(12) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
        }

        fun linkFor(id: String): String = "https://app.example/sora/live/$id"
    }

    /** One running session: where its tail is, plus everything not yet confirmed sent. */
    private class Session(
        val id: String,
        val kind: LiveKind,
        val title: String,
    ) {
        var job: Job? = null
        /** Time of the last accepted sample, used for throttling. */
        @Volatile
        var lastFedAt: Long = 0L
        /** Whether the session has been created server-side. */
        @Volatile
        var registered: Boolean = false
        val createdAt: Long = System.currentTimeMillis()
        val buffer = LiveBuffer()
    }

    /**
     * With a SupervisorJob, one failing coroutine doesn't cancel the uploader or the stop drains.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CrashGuard.handler)

    @Volatile
    private var session: Session? = null

    private val _state = MutableStateFlow<LiveShareState?>(null)
    val state: StateFlow<LiveShareState?> = _state.asStateFlow()

    private val pendingEndKey: Preferences.Key<String> = stringPreferencesKey("pending_end")

    init {
        // Recover a share the OS killed: retry the goodbye for the last known session id.
        scope.launch {
            val pending = runCatching {
                context.liveStore.data.first()[pendingEndKey]
            }.getOrNull()
            // A stored id that matches the running session is skipped, since that share is still
            // live.
            if (!pending.isNullOrBlank() && session?.id != pending) {
                endOnServer(pending)
            }
        }
    }

    /** Whether a share of this kind is currently running. */
    fun isSharing(kind: LiveKind): Boolean = session?.kind == kind

    /**
     * Start sharing [kind] and return the session, or null when there's no account to share
     * under. The server-side session is created lazily on the first upload, and failures
     * surface through [state]'s error.
     *
     * Any running share is ended first.
     */
    fun start(kind: LiveKind, title: String): LiveShareState? {
        // With no account, nothing changes and any running share keeps going.
        account.account.value ?: return null
        session?.let { stopNow(it) }
        // Titles are trimmed and capped at 120 characters.
        val s = Session(newId(), kind, title.trim().take(120))
        session = s
        val initial = LiveShareState(
            id = s.id,
            url = linkFor(s.id),
            kind = kind,
            title = s.title,
            startedAt = System.currentTimeMillis(),
        )
        _state.value = initial
        // Remember the id until the server has confirmed the end, so init can retry it.
        scope.launch { context.liveStore.edit { it[pendingEndKey] = s.id } }
        s.job = scope.launch { upload(s) }
        return initial
    }

    /** Offer a position sample; samples closer together than the kind's interval are skipped. */
    fun feed(kind: LiveKind, point: LivePoint) {
        val s = session ?: return
        if (s.kind != kind) return
        val interval = if (kind == LiveKind.JUMP) JUMP_INTERVAL_MS else TRACK_INTERVAL_MS
        // Throttling uses the sample's own time, not the wall clock. With the 3000 ms interval,
        // samples at t, t+1000 and t+3000 keep the first and third.
        if (point.t - s.lastFedAt < interval) return
        s.lastFedAt = point.t
        s.buffer.add(point.sanitized())
        update(s) { it.copy(buffered = s.buffer.size) }
    }

    /** End the share of [kind] once [delayMs] has passed. */
    fun stopAfter(kind: LiveKind, delayMs: Long) {
        val s = session ?: return
        if (s.kind != kind) return
        update(s) { it.copy(stopAt = System.currentTimeMillis() + delayMs) }
    }

    /** Stop now, optionally only if the running share is of [kind]. */
    fun stop(kind: LiveKind? = null) {
        val s = session ?: return
        if (kind != null && s.kind != kind) return
        stopNow(s)
    }

    private fun stopNow(s: Session) {
        // The identity check keeps a replaced session from clearing the newer session's state.
        // start calls this before assigning the new session.
        if (session === s) {
            session = null
            _state.value = null
        }
        s.job?.cancel()
        scope.launch {
            // Keep going even if the scope is cancelled meanwhile.
            withContext(NonCancellable) {
                // Best effort: drain the tail over a bounded number of batches and time, then end.
                withTimeoutOrNull(20_000L) {
                    var rounds = 0
                    while (rounds < 5) {
                        // Each round sends at most BATCH points, so the drain covers at most 5 ×
                        // 300 = 1500 points. It stops at the first failed batch. endOnServer still
                        // runs after the 20 s timeout, because withTimeoutOrNull returns instead
                        // of throwing.
                        if (s.buffer.size > 0 && !sendBatch(s)) break
                        rounds++
                    }
                }
                endOnServer(s.id)
            }
        }
    }

    /**
     * Best-effort goodbye to the server. On a network failure the pending key is kept so the
     * next start retries.
     */
    private suspend fun endOnServer(id: String) {
        val acc = account.current()
        if (acc != null) {
            try {
                account.api.endLive(acc.token, id)
            } catch (_: SoraApiException) {
                // Done either way.
            } catch (_: IOException) {
                // Keep the key; the next app start retries.
                return
            }
        }
        // The key is removed only if it still holds this id, so ending an old share keeps a newer
        // share's pending id. An API error counts as ended; a network error returns above and
        // keeps the key.
        context.liveStore.edit { if (it[pendingEndKey] == id) it.remove(pendingEndKey) }
    }

    // ─── Uploader ─────────────────────────────────────────────────────────────────────────────

    /** Flush until the session is stopped, expires or goes idle. */
    private suspend fun upload(s: Session) {
        var delayMs = FLUSH_MS
        while (scope.isActive && session === s) {
            delay(delayMs)
            val now = System.currentTimeMillis()
            // The deadline is checked only when the loop wakes, so the end can lag by up to the
            // current delay, which is 60 s during backoff.
            val stopAt = _state.value?.stopAt
            if (stopAt != null && now >= stopAt) {
                stopNow(s)
                return
            }
            // Auto-end: nothing fresh has arrived for a while and nothing is left to send.
            if (now - maxOf(s.lastFedAt, s.createdAt) > IDLE_STOP_MS && s.buffer.size == 0) {
                stopNow(s)
                return
            }
            // An empty buffer on a registered session skips the network. An unregistered one still
            // calls sendBatch so the server session gets created. Each failure doubles the wait:
            // 5000, 10000, 20000, 40000, then 60000 ms at most.
            delayMs = if ((s.buffer.size == 0 && s.registered) || sendBatch(s)) {
                FLUSH_MS
            } else {
                (delayMs * 2).coerceAtMost(MAX_BACKOFF_MS)
            }
        }
    }

    /**
     * Create the session if needed and drain one batch. Returns true while the network looks
     * healthy — false tells the loop to back off before trying again.
     */
    private suspend fun sendBatch(s: Session): Boolean {
        val acc = account.current()
        if (acc == null) {
            // Signed out: keep the buffer but tell the screen why nothing is moving.
            update(s) { it.copy(error = "Signed out — sign in to keep sharing") }
            return false
        }
        var attempted = 0
        return try {
            if (!s.registered) {
                account.api.putLive(acc.token, s.id, s.title, s.kind.id)
                s.registered = true
            }
            // Snapshot without clearing yet: only drop what the server confirmed.
            val batch = s.buffer.peek(BATCH)
            if (batch.isNotEmpty()) {
                attempted = batch.size
                account.api.postLivePoints(acc.token, s.id, batch)
                s.buffer.drop(batch.size)
            }
            update(s) { st ->
                st.copy(
                    sent = st.sent + batch.size,
                    buffered = s.buffer.size,
                    lastSentAt = if (batch.isNotEmpty()) System.currentTimeMillis() else st.lastSentAt,
                    error = null,
                )
            }
            true
        } catch (e: SoraApiException) {
            // Every branch returns false, so even handled errors make the loop back off.
            when {
                // The session vanished server-side: register it again on the next round.
                e.status == 404 -> { s.registered = false; false }
                // The server rejected the batch's content; retrying the same slice would never
                // succeed, so drop it and move on.
                e.status == 422 -> { if (attempted > 0) s.buffer.drop(attempted); false }
                // Token revoked mid-share: sign out and tell the screen.
                e.status == 401 -> {
                    account.clear()
                    update(s) { it.copy(error = "Signed out — sign in to keep sharing") }
                    false
                }
                // The live session is full server-side.
                e.status == 413 -> {
                    update(s) { it.copy(error = "This live link is full — start a new one") }
                    false
                }
                // Rate limiting and server errors are transient.
                e.status == 429 || e.status in 500..599 -> false
                else -> {
                    update(s) { it.copy(error = "Couldn't share: ${e.message}") }
                    false
                }
            }
        } catch (e: IOException) {
            // Offline or flaky network: keep the buffer and let the loop retry with backoff.
            update(s) { it.copy(buffered = s.buffer.size) }
            false
        }
    }

    private fun update(s: Session, f: (LiveShareState) -> LiveShareState) {
        while (true) {
            val current = _state.value ?: return
            if (current.id != s.id) return
            // The transform may run more than once when another writer wins the race, so it must
            // have no side effects. State that is null or belongs to another session is left
            // alone, so a stopped session's late upload never touches a newer share.
            if (_state.compareAndSet(current, f(current))) return
        }
    }
}
