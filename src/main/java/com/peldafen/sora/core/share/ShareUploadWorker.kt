package com.peldafen.sora.core.share

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.peldafen.sora.core.account.SignInException
import com.peldafen.sora.core.account.SoraApiException
import com.peldafen.sora.appContainer
import java.io.IOException

/**
 * Uploads a jump's share in the background. Re-reads the jump's current `shareId` + visibility
 * from the repository rather than trusting input data, and skips jumps that are gone, have no
 * `shareId`, or already have `shareSyncedAt` set.
 */
class ShareUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val jumpId = inputData.getLong(JUMP_ID, -1L)
        // A missing id reads as -1, and retrying cannot fix that.
        if (jumpId < 0) return Result.failure()

        val container = applicationContext.appContainer
        // A deleted jump, one with no shareId, or one already synced returns success so the work
        // is not retried.
        val jump = container.jumps.get(jumpId) ?: return Result.success()
        val shareId = jump.shareId ?: return Result.success()
        if (jump.shareSyncedAt != null) return Result.success()

        // Stored options win; otherwise the row's visibility is used, defaulting to "unlisted".
        val options = container.share.options(shareId) ?: ShareOptions(jump.shareVisibility ?: "unlisted")
        return try {
            container.share.upload(jumpId, options, fromWorker = true)
            Result.success()
        } catch (e: IOException) {
            // Transport errors, 429 and 5xx responses are retried; other API errors fail.
            if (e is SoraApiException && e.status != 429 && e.status < 500) Result.failure() else Result.retry()
        } catch (e: SignInException) {
            // Sign-in errors fail instead of retrying.
            Result.failure()
        }
    }

    companion object {
        const val JUMP_ID = "jumpId"
    }
}
