package com.peldafen.sora.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the background workers. Periodic work uses unique names with KEEP so re-calling
 * on every app start is a no-op once enqueued.
 */
object WorkScheduler {
    private const val WEATHER_PERIODIC = "weather_refresh_periodic"
    /**
     * Kept apart from the periodic name so that REPLACE on a manual refresh never cancels the
     * hourly chain.
     */
    private const val WEATHER_NOW = "weather_refresh_now"
    private const val GEAR_DAILY = "gear_reminder_daily"

    private val network = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /** Enqueue the hourly refresh and the daily gear check. Safe to call repeatedly. */
    fun schedulePeriodic(context: Context) {
        val wm = WorkManager.getInstance(context)
        // KEEP leaves an enqueued request untouched, so changes to the interval or constraints
        // here do not reach installs that already have it.
        wm.enqueueUniquePeriodicWork(
            WEATHER_PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(WeatherRefreshWorker::class.java, 60, TimeUnit.MINUTES)
                .setConstraints(network)
                .build(),
        )
        // There is no network constraint here, so the gear check runs without a connection.
        wm.enqueueUniquePeriodicWork(
            GEAR_DAILY,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(GearReminderWorker::class.java, 1, TimeUnit.DAYS).build(),
        )
    }

    /** Enqueue a one-off weather refresh right now, replacing any pending one. */
    fun refreshNow(context: Context) {
        // REPLACE cancels a pending one-off first, so repeated calls leave at most one queued.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WEATHER_NOW,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(WeatherRefreshWorker::class.java)
                .setConstraints(network)
                .build(),
        )
    }
}
