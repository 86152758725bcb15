/*
 * Shares jumps: it gives a jump a share id locally, uploads its track payload and an optional card
 * image to the account API, and keeps a JPEG and a JSON options file per share under the app's
 * files directory. The database row and both files are keyed by the share id, and setVisibility
 * and deleteOnline keep the three in step. upload gets its id from reserve and only sends an image
 * that saveLinkImage has already written. On an IOException it calls enqueue, which schedules one
 * WorkManager job per jump under workName, the same name deleteOnline cancels. shareImage and
 * saveToGallery are separate outputs that write a rendered bitmap to the cache for the share sheet
 * or to MediaStore.
 */
package com.peldafen.sora.core.share

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.peldafen.sora.core.account.AccountRepository
import com.peldafen.sora.core.account.SignInException
import com.peldafen.sora.core.account.SoraApiException
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.data.DropZoneRepository
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.JumpRepository
import com.peldafen.sora.core.maps.MapStyleRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class ShareRepository(
    private val context: Context,
    private val jumps: JumpRepository,
    private val dropZones: DropZoneRepository,
    private val account: AccountRepository,
    styles: MapStyleRepository,
) {

    val renderer = ShareCardRenderer(context, styles)
    val activityRenderer = ActivityCardRenderer(context, styles)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * The getter calls mkdirs on every access, so callers can write into it without checking that
     * it exists.
     */
    internal val dir: File get() = File(context.filesDir, "share").apply { mkdirs() }

    /**
     * Returns null only when the jump row is missing. The track is always loaded, and the drop
     * zone only when the jump has a dzId.
     */
    suspend fun cardInput(jumpId: Long, url: String?, units: UnitPrefs, jumper: String?): CardInput? {
        val jump = jumps.get(jumpId) ?: return null
        return CardInput(
            jump,
            jumps.track(jumpId),
            jump.dzId?.let { dropZones.get(it) },
            units,
            url,
            jumper,
        )
    }

    /** Assigns (or re-uses) the jump's share id and visibility, without talking to the network. */
    suspend fun reserve(jumpId: Long, preferredId: String?, visibility: String): JumpEntity {
        val jump = jumps.get(jumpId) ?: error("Jump not found")
        // An existing shareId always wins, so calling this again keeps the same link. A
        // preferredId is used only if it matches the id pattern, and otherwise a new id is
        // generated.
        val id = jump.shareId
            ?: preferredId?.takeIf { ShareIds.PATTERN.matches(it) }
            ?: ShareIds.next()
        val updated = jump.copy(
            shareId = id,
            shareVisibility = visibility,
            shareUrl = ShareIds.url("https://links.example/sora", id),
            sharedAt = jump.sharedAt ?: System.currentTimeMillis(),
        )
        jumps.update(updated)
        return updated
    }

    suspend fun saveLinkImage(shareId: String, bitmap: Bitmap) {
        withContext(Dispatchers.IO) {
            // Lower the JPEG quality step by step until the image fits MAX_IMAGE_BYTES.
            var quality = 85
            var bytes: ByteArray
            do {
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                bytes = out.toByteArray()
                quality -= 10
            } while (bytes.size > MAX_IMAGE_BYTES && quality >= 45)
            // upload later looks this file up by the id the server returns.
            File(dir, "$shareId.jpg").writeBytes(bytes)
        }
    }

    /**
     * Publishes the jump's public link. Without a connection it queues a background
     * upload, or rethrows the [IOException] when called from the worker.
     */
    suspend fun upload(
        jumpId: Long,
        options: ShareOptions,
        fromWorker: Boolean = false,
    ): ShareResult {
        // Sign-in is checked before any local state is touched.
        val signedIn = account.current() ?: throw SignInException("Sign in with Google to share a link")
        // reserve is called with no preferred id, so a jump without a share gets a generated one.
        val reserved = jumps.get(jumpId)?.let { j ->
            if (j.shareId != null) j else reserve(jumpId, null, options.visibility)
        } ?: error("Jump not found")

        // Store the chosen options next to the share so they can be read back later.
        File(dir, "${reserved.shareId}.json").writeText(json.encodeToString(ShareOptions.serializer(), options))

        val track = jumps.track(jumpId)
        // The track needs at least two points. This check runs before the try, so the queuing
        // fallback never catches it, but the options file has already been written by then.
        if (track.size < 2) throw IllegalStateException("This jump has no GPS track to share")

        return try {
            // Not null here: either the row already had an id or reserve just set one.
            val id = reserved.shareId!!
            val payload = JumpSharePayload.build(
                id = id,
                jump = reserved,
                track = track,
                dz = reserved.dzId?.let { dropZones.get(it) },
                visibility = options.visibility,
                includeNotes = options.includeNotes,
                includeWinds = options.includeWinds,
                appVersion = "0.8.1",
            )
            val token = signedIn.token
            val result = try {
                account.authed { account.api.putJump(token, id, payload) }
            } catch (e: SoraApiException) {
                // Clearing the local share means the next Share goes through reserve again and
                // gets a fresh id. The error is rethrown with status 409 and a message for the
                // user.
                if (e.code == "not_owner") {
                    jumps.clearShare(id)
                    throw SoraApiException(409, "not_owner",
                        "Please tap Share again to create a new link")
                }
                throw e
            }
            // The image upload is best effort: runCatching swallows its failures, so the link
            // still counts as ready.
            val image = File(dir, "${result.id}.jpg")
            if (image.exists()) {
                runCatching {
                    account.authed { account.api.putImage(token, result.id, image.readBytes()) }
                }
            }
            // shareSyncedAt records that the server holds this share; deleteOnline only calls the
            // server when it is set.
            val updated = reserved.copy(
                shareVisibility = result.visibility,
                shareUrl = result.url,
                shareSyncedAt = System.currentTimeMillis(),
            )
            jumps.update(updated)
            ShareResult(result.url, true, "Link ready")
        } catch (e: IOException) {
            // Inside the worker the failure propagates to its caller instead of queuing another
            // job from within the job.
            if (fromWorker) throw e
            enqueue(jumpId)
            // With no stored URL, one is built from the reserved id, so the user gets the link
            // that will resolve once the queued upload succeeds. The false flag marks it as not
            // yet published.
            ShareResult(
                reserved.shareUrl ?: ShareIds.url("https://links.example/sora", reserved.shareId!!),
                false,
                "No connection — the link will work once Sora uploads it (automatically, when you're online)",
            )
        }
    }

    /** Applies a visibility change: PATCH first, then the local row. */
    @Throws(SignInException::class)
    suspend fun setVisibility(jump: JumpEntity, visibility: String) {
        // A jump without a share id is left alone.
        val shareId = jump.shareId ?: return
        val signedIn = account.current() ?: throw SignInException("Sign in first")
        // The server is patched first, so if that call throws, the local row and the options file
        // stay unchanged.
        account.authed { account.api.patchJump(signedIn.token, shareId, visibility) }
        jumps.setShareVisibility(shareId, visibility)
        // Keep the stored options in step with the new visibility.
        val current = options(shareId)
        // The options file is rewritten only when it exists and parses.
        if (current != null) File(dir, "$shareId.json").writeText(json.encodeToString(
            ShareOptions.serializer(), current.copy(visibility = visibility)))
    }

    @Throws(SoraApiException::class)
    suspend fun deleteOnline(jump: JumpEntity) {
        val shareId = jump.shareId ?: return
        val signedIn = account.current()
        // Unsynced shares never reached the server, so only local cleanup runs. A 404 counts as
        // already deleted.
        if (signedIn != null && jump.shareSyncedAt != null) {
            try { account.authed { account.api.deleteJump(signedIn.token, shareId) } }
            catch (e: SoraApiException) { if (e.status != 404) throw e }
        }
        // Any queued upload for this jump is cancelled before the local share is cleared.
        WorkManager.getInstance(context).cancelUniqueWork(workName(jump.id))
        jumps.clearShare(shareId)
        File(dir, "$shareId.jpg").delete()
        File(dir, "$shareId.json").delete()
    }

    /**
     * Returns null both for a missing file and for one that fails to decode.
     */
    fun options(shareId: String): ShareOptions? {
        val f = File(dir, "$shareId.json")
        if (!f.exists()) return null
        return runCatching {
            json.decodeFromString(ShareOptions.serializer(), f.readText())
        }.getOrNull()
    }

    // Worker plumbing

    fun enqueue(jumpId: Long) {
        // The job waits for a connected network and retries with exponential backoff starting at
        // 30 seconds.
        val request = OneTimeWorkRequestBuilder<ShareUploadWorker>()
            .setInputData(workDataOf("jumpId" to jumpId))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // REPLACE means queuing the same jump again replaces its pending request, so there is at
        // most one request per jump under this name.
        WorkManager.getInstance(context).enqueueUniqueWork(
            workName(jumpId),
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    /**
     * Skipped when signed out, since upload would throw SignInException for every jump.
     */
    suspend fun enqueuePending() {
        if (account.current() == null) return
        for (jump in jumps.pendingShares()) {
            enqueue(jump.id)
        }
    }

    // Rendering helpers

    /** Share-sheet hand-off of a rendered card image. The file lives in cache only. */
    suspend fun shareImage(bitmap: Bitmap, text: String, png: Boolean = false, chooserTitle: String = "Share jump") {
        val file = withContext(Dispatchers.IO) {
            val cacheDir = File(context.cacheDir, "exports").apply { mkdirs() }
            // The file names are fixed, so each share overwrites the previous export of the same
            // format.
            val f = File(cacheDir, if (png) "sora-share.png" else "sora-jump.jpg")
            f.outputStream().use {
                bitmap.compress(
                    if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                    if (png) 100 else 92,
                    it,
                )
            }
            f
        }
        // getUriForFile throws IllegalArgumentException if no provider path under this authority
        // covers the file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = if (png) "image/png" else "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @Suppress("DEPRECATION")
    suspend fun saveToGallery(bitmap: Bitmap, png: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // RELATIVE_PATH and IS_PENDING are only available from API 29, so older devices just
            // get false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@withContext false
            val resolver = context.contentResolver
            val name = "Sora-${System.currentTimeMillis()}" + if (png) ".png" else ".jpg"
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE,
                    if (png) "image/png" else "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Sora")
                // Marks the entry pending while it is written; it is cleared to 0 once the bitmap
                // is saved.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = runCatching {
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            }.getOrNull() ?: return@withContext false
            val saved = runCatching {
                val written = resolver.openOutputStream(uri)?.use { out ->
                    bitmap.compress(
                        if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                        if (png) 100 else 92,
                        out,
                    )
                } ?: false
                // A null stream or a failed compress both count as a failure.
                if (!written) throw IOException("Image could not be written")
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            // On failure the inserted row is removed, so no half-written pending entry is left
            // behind.
            if (saved.isFailure) runCatching { resolver.delete(uri, null, null) }
            saved.isSuccess
        }

    companion object {
        /**
         * 550 × 1024 = 563,200 bytes.
         */
        const val MAX_IMAGE_BYTES = 550 * 1024
        /**
         * The same name is used by enqueue and deleteOnline, so cancelling matches the job that
         * was queued.
         */
        fun workName(jumpId: Long) = "sora-share-$jumpId"
    }
}
