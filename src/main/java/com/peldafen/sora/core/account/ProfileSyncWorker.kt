package com.peldafen.sora.core.account

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.peldafen.sora.appContainer

/**
 * Runs [ProfileRepository.sync] in the background and asks WorkManager to retry
 * when the sync reports failure.
 */
class ProfileSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    /**
     * A false result becomes retry, so WorkManager runs the work again later; an exception thrown
     * by sync propagates out of doWork rather than becoming retry.
     */
    override suspend fun doWork(): ListenableWorker.Result =
        if (applicationContext.appContainer.profile.sync()) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
}
