package com.peldafen.sora.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.peldafen.sora.appContainer
import com.peldafen.sora.util.CrashGuard
import com.peldafen.sora.widget.DzConditionsWidget

/**
 * Background weather refresh. Re-fetches the active zone's conditions, refreshes the zone's
 * geo data, updates the dashboard widget and evaluates the weather alerts. Asks for a retry
 * when the conditions refresh did not succeed.
 */
class WeatherRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = applicationContext.appContainer
        val zone =
            container.dropZones.active()
                ?: return Result.success() // nothing to refresh — not a failure
        val settings = container.settings.current()
        // Kept for the final result; the widget and alerts still run when this fails.
        val refreshed = container.conditions.refresh(zone, settings.weatherModel)

        // Re-read the zone from the DB before refreshing its geo data; failures are ignored.
        container.dropZones.get(zone.id)?.let { fresh ->
            runCatching { container.geo.ensureFresh(fresh) }
        }

        // Runs even after a failed refresh, showing whatever conditions are stored.
        DzConditionsWidget.updateAll(applicationContext)
        // An alert failure is recorded but never fails or retries the job.
        runCatching { checkWeatherAlerts(applicationContext, zone, settings) }
            .onFailure { CrashGuard.record("weather alerts", it) }
        // Only a failed conditions refresh triggers a retry; geo errors never do.
        return if (refreshed) Result.success() else Result.retry()
    }
}
