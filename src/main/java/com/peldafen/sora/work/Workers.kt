/*
 * Checks one drop zone's cached forecast against the user's alert settings and posts weather
 * notifications without repeating ones already sent. checkWeatherAlerts builds evaluated
 * conditions from the cached forecast, loads the previous AlertState from a preferences DataStore,
 * and passes both to WeatherAlerts.evaluate. It shows each returned alert, then saves the returned
 * state, which the next run compares against.
 */
package com.peldafen.sora.work

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.weather.AlertState
import com.peldafen.sora.core.weather.ConditionsRepository
import com.peldafen.sora.core.weather.WeatherAlert
import com.peldafen.sora.core.weather.WeatherAlerts
import com.peldafen.sora.ui.components.Formats
import com.peldafen.sora.util.Notifications
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/** Persists alert state across worker runs. */
private val Context.alertStore by preferencesDataStore(name = "sora_alerts")
private val ALERT_STATE = stringPreferencesKey("state")
/**
 * ignoreUnknownKeys lets stored state with extra fields still decode, and encodeDefaults writes
 * default-valued fields as well.
 */
private val alertJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * Evaluates weather alerts for one DZ against the cached forecast and posts notifications,
 * deduped via persisted state. Offline-tolerant: if there's no cached forecast it does nothing
 * (never fetches).
 */
suspend fun checkWeatherAlerts(context: Context, dz: DropZoneEntity, settings: Settings) {
    // Returns before reading anything when both alert kinds are off, so the stored state is left
    // untouched.
    if (!settings.alertTomorrowWindow && !settings.alertConditionsChange) return
    val container = context.appContainer
    val cached = container.conditions.cached(dz.id) ?: return
    // The same timestamp goes to both build and evaluate, so both see one instant.
    val now = System.currentTimeMillis()
    val data = ConditionsRepository.build(dz, cached, settings, now) ?: return

    val prefs = context.alertStore.data.first()
    // Missing or undecodable stored state falls back to a fresh AlertState rather than failing the
    // run.
    val prev = prefs[ALERT_STATE]?.let { runCatching { alertJson.decodeFromString(AlertState.serializer(), it) }.getOrNull() }
        ?: AlertState()
    val (alerts, next) = WeatherAlerts.evaluate(
        data, now, prev,
        settings.alertTomorrowWindow, settings.alertConditionsChange,
    )

    // Each alert kind posts under its own fixed id, 2010 or 2011.
    for (alert in alerts) when (alert) {
        is WeatherAlert.TomorrowWindow -> Notifications.showWeather(
            context, 2010,
            "Jumpable tomorrow at ${alert.dzName}",
            "GO ${Formats.hourAtOffset(alert.startSec, alert.utcOffsetSeconds)}–${Formats.hourAtOffset(alert.endSec, alert.utcOffsetSeconds)}" +
                (if (alert.detail.isNotBlank()) " · ${alert.detail}" else "") + ". Forecast — check again in the morning.",
        )
        is WeatherAlert.StatusChanged -> Notifications.showWeather(
            context, 2011,
            if (alert.nowGo) "${alert.dzName}: now GO" else "${alert.dzName}: now NO-GO",
            if (alert.nowGo) "Conditions are within your limits."
            else alert.reason.ifBlank { "Conditions are outside your limits." },
        )
    }
    // State is saved only after every notification is posted, so if an earlier step throws, the
    // previous state stays for the next run.
    context.alertStore.edit { it[ALERT_STATE] = alertJson.encodeToString(AlertState.serializer(), next) }
}
