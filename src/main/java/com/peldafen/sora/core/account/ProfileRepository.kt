package com.peldafen.sora.core.account

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.Achievements
import com.peldafen.sora.core.calc.BadgeState
import com.peldafen.sora.core.calc.TrackInfo
import com.peldafen.sora.core.data.JumpRepository
import com.peldafen.sora.core.data.SettingsRepository
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.TrackActivity
import com.peldafen.sora.util.CrashGuard
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The delegate keeps a single DataStore for the "sora_profile" file per process.
 */
internal val Context.profileStore: DataStore<Preferences> by preferencesDataStore(name = "sora_profile")

/**
 * The user's own profile: photo + number of jumps. Local-first and instantly
 * usable offline; synced to the backend in the background (WorkManager) when an
 * account and connectivity exist.
 */
class ProfileRepository(
    private val context: Context,
    private val account: AccountRepository,
    private val jumps: JumpRepository,
    private val settings: SettingsRepository,
) {
    /**
     * With SupervisorJob, a failure in one child doesn't cancel the eager rankings collection.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CrashGuard.handler)
    // Internal, not private: RankingsMapCollector and SetPhotoEdit read them.
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    internal val rankingsKey = stringPreferencesKey("rankings")
    internal val avatarDirtyKey = booleanPreferencesKey("avatar_dirty")

    /**
     * Ids of the badges the user has already been shown. Newly earned badges
     * queue in [pendingBadges] to be celebrated.
     */
    private val seenBadgesKey = stringSetPreferencesKey("seen_badges")
    val pendingBadges = MutableStateFlow<List<BadgeState>>(emptyList())

    /** Badge states from the logged jumps and the recorded tracks; tracks count as none if they can't be read. */
    suspend fun badges(): List<BadgeState> {
        // Any failure reading tracks, including the cast below, falls back to no tracks.
        val tracks = runCatching { placesTracks().first() }.getOrDefault(emptyList())
        return Achievements.evaluate(jumps.allLogged(), tracks)
    }

    private fun placesTracks(): Flow<List<TrackInfo>> =
        context.appContainer.places
            .observeTracks().map { places -> places.map { trackInfo(it) } }

    /**
     * Queue badges earned since the last check. On the first check everything
     * already earned is only marked as seen.
     */
    suspend fun checkNewBadges(states: List<BadgeState>) {
        val earned = states.filter { it.earned }.map { it.badge.id }.toSet()
        val seen = context.profileStore.data.first()[seenBadgesKey]
        // Null means no check has ever run; an empty set is a real state and still queues new
        // badges.
        if (seen == null) {
            context.profileStore.edit { it[seenBadgesKey] = earned }
            return
        }
        val fresh = states.filter { it.earned && it.badge.id !in seen }
        if (fresh.isNotEmpty()) {
            // Recorded as seen before being queued, so a later check never queues the same badge
            // twice.
            context.profileStore.edit { it[seenBadgesKey] = seen + fresh.map { state -> state.badge.id } }
            pendingBadges.value = pendingBadges.value + fresh
        }
    }

    val avatarFile: File get() = File(context.filesDir, "profile/avatar.jpg")

    /** Bumps whenever the profile photo changes. */
    val avatarVersion = MutableStateFlow(if (avatarFile.isFile) avatarFile.lastModified() else 0L)

    /** The cached rankings payload, or null when none is stored. */
    val rankings: StateFlow<CachedRankings?> = context.profileStore.data
        .map { p -> p[rankingsKey]?.let { runCatching { json.decodeFromString<CachedRankings>(it) }.getOrNull() } }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /** Total jumps counted: never below what the user actually logged. */
    suspend fun totalJumps(): Int {
        val logged = jumps.allLogged()
        // The larger of the entry count and the highest jump number. For example, 3 entries
        // numbered up to 250 give 250.
        return maxOf(logged.size, logged.maxOfOrNull { it.jumpNumber } ?: 0)
    }

    /** Copy + downscale the picked image locally, then queue an upload. */
    suspend fun setPhoto(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        val bmp = runCatching { decode(uri, 1024) }.getOrNull() ?: return@withContext false
        val bytes = ByteArrayOutputStream().let { out ->
            cropSquare(bmp, 512).compress(Bitmap.CompressFormat.JPEG, 86, out)
            out.toByteArray()
        }
        avatarFile.parentFile?.mkdirs()
        val tmp = File(avatarFile.parentFile, "avatar.tmp")
        tmp.writeBytes(bytes)
        // If the rename fails, the bytes are written straight to the final file instead.
        if (!tmp.renameTo(avatarFile)) { avatarFile.writeBytes(bytes); tmp.delete() }
        // A timestamp rather than the file's mtime, so observers see a change even when the path
        // stays the same.
        avatarVersion.value = System.currentTimeMillis()
        context.profileStore.edit { it[avatarDirtyKey] = true }
        scheduleSync(context)
        true
    }

    suspend fun removePhoto() {
        withContext(Dispatchers.IO) { avatarFile.delete() }
        avatarVersion.value = System.currentTimeMillis()
        context.profileStore.edit { it[avatarDirtyKey] = true }
        scheduleSync(context)
    }

    /**
     * One sync pass: publish {jumps, badges}, ship the dirty photo, refresh the
     * cached identity, and store the rankings for the account screen.
     * Returns false when the pass should be retried.
     */
    suspend fun sync(): Boolean {
        // True tells the caller not to retry.
        val a = account.current() ?: return true // signed out — nothing to do
        try {
            val cfg = settings.current()
            val badgeDtos: List<BadgeDto> =
                if (!cfg.showBadgesPublic) emptyList()
                else badges()
                    .filter { it.earned }
                    .map { BadgeDto(it.badge.id, it.badge.title, it.badge.emoji, it.earnedAt ?: 0L) }
            val pushed = account.authed {
                account.api.putStats(a.token, totalJumps(), cfg.showInRankings, badgeDtos)
            }

            val store = context.profileStore.data.first()
            if (store[avatarDirtyKey] == true) {
                if (avatarFile.isFile) account.authed { account.api.putAvatar(a.token, avatarFile.readBytes()) }
                else account.authed { account.api.deleteAvatar(a.token) }
                // Reached only if the upload or delete didn't throw, so a failed transfer leaves
                // the flag set and the next pass retries it.
                context.profileStore.edit { it[avatarDirtyKey] = false }
            }

            // Refresh the cached identity; pick up a server-side photo we don't have yet.
            val user = account.refresh()
            // Checks the snapshot read before the flag was cleared above, so in a pass that just
            // uploaded or deleted the photo, the server copy is never downloaded back.
            if (user?.avatar != null && !avatarFile.isFile && store[avatarDirtyKey] != true) {
                runCatching { account.api.download(user.avatar) }.getOrNull()?.let { bytes ->
                    if (bytes.size > 100) {
                        avatarFile.parentFile?.mkdirs()
                        avatarFile.writeBytes(bytes)
                        avatarVersion.value = System.currentTimeMillis()
                    }
                }
            }

            // Cache the leaderboard, falling back to the stats response for our own
            // rank and keeping the larger ranked-jumper count.
            val fetched = account.api.rankings(a.token)
            val merged = fetched.copy(
                rankedJumpers = maxOf(fetched.rankedJumpers, pushed.rankedJumpers),
                me = fetched.me ?: pushed.rank,
            )
            context.profileStore.edit {
                // A sign-out while this pass ran (and its clearCache) must not get the signed-out
                // user's rank written back, so the cache is written only for the same session.
                if (account.current()?.token == a.token) {
                    it[rankingsKey] = json.encodeToString(CachedRankings(merged, System.currentTimeMillis()))
                }
            }
            return true
        } catch (e: SoraApiException) {
            // 4xx is not transient; 429/5xx are.
            return !(e.status == 429 || e.status >= 500)
        } catch (_: IOException) {
            // Network failures are always retried.
            return false
        }
    }

    /**
     * Cache the leaderboard, sending the token when an account exists.
     * Returns false on a network failure.
     */
    suspend fun fetchPublicRankings(): Boolean = try {
        // Without an account the token is null and the public leaderboard is fetched.
        val rankings = account.api.rankings(account.current()?.token)
        context.profileStore.edit {
            it[rankingsKey] = json.encodeToString(CachedRankings(rankings, System.currentTimeMillis()))
        }
        true
    } catch (_: IOException) {
        false
    }

    /** Drop the ranking cache. */
    suspend fun clearCache() {
        context.profileStore.edit { it.remove(rankingsKey) }
    }

    private fun decode(uri: Uri, maxPx: Int): Bitmap? {
        val cr = context.contentResolver
        return if (Build.VERSION.SDK_INT >= 28) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(cr, uri)) { decoder, info, _ ->
                val size = info.size
                val max = maxOf(size.width, size.height)
                if (max > maxPx) decoder.setTargetSize(
                    size.width * maxPx / max, size.height * maxPx / max)
                // A software bitmap, so its pixels can be read when cropping, scaling and
                // compressing.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            var sample = 1
            // Power-of-two sampling that stops before the longest side would drop below maxPx. For
            // example, 4000 px with maxPx 1024 gives sample 2 and a 2000 px bitmap, so the result
            // can exceed maxPx.
            while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= maxPx) sample *= 2
            cr.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        }
    }

    companion object {
        private const val WORK = "profile_sync"

        /**
         * Map a stored track to the achievements' shape: its start time, the
         * distance covered on foot (standing still excluded), and the steps.
         */
        fun trackInfo(p: PlacemarkEntity): TrackInfo = TrackInfo(
            createdAt = p.createdAt,
            distanceM = p.extraStats?.byActivity.orEmpty().entries.sumOf { (key, split) ->
                val activity = TrackActivity.of(key)
                // Still time is excluded even if that activity counts as on foot.
                if (activity != null && activity.onFoot && activity != TrackActivity.STILL) split.distanceM else 0.0
            },
            steps = p.steps,
        )

        /** Center-crop to a square and scale, as a fresh bitmap. */
        fun cropSquare(src: Bitmap, size: Int): Bitmap {
            val side = minOf(src.width, src.height)
            // Offsets centre the square. For example, 800x600 gives side 600 and an x offset of
            // 100.
            val sq = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
            return Bitmap.createScaledBitmap(sq, size, size, true)
        }

        /** Enqueue a de-duplicated background sync, waiting out offline periods. */
        fun scheduleSync(context: Context) {
            val request = OneTimeWorkRequestBuilder<ProfileSyncWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE drops any pending sync for the newest one, so repeated edits collapse into
            // one pass. Retries back off exponentially from 30 s.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request)
        }
    }

}
