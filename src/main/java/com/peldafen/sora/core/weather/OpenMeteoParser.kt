/*
 * Turns an Open-Meteo JSON response into an OpenMeteoForecast, then expands its hourly columns
 * into per-hour ForecastHour records. parse reads the top-level location fields, an optional
 * current block and a column-oriented hourly block. forecastHours then walks the hourly timestamps
 * and reads each named column at the same index.
 */
package com.peldafen.sora.core.weather

import com.peldafen.sora.core.net.ApiJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** Open-Meteo JSON → domain model. Tolerant: unknown/missing fields become nulls. */
object OpenMeteoParser {

    fun parse(body: String): OpenMeteoForecast? {
        // Malformed JSON, or a root that is not an object, yields null instead of throwing.
        val root = runCatching { ApiJson.instance.parseToJsonElement(body).jsonObject }
            .getOrNull() ?: return null
        // Only the key's presence matters, so even "error": null rejects the body.
        if (root["error"] != null) return null  // API-level error

        // Missing coordinates default to 0.0, whereas elevation stays null.
        val lat = root.d("latitude") ?: 0.0
        val lon = root.d("longitude") ?: 0.0
        val elevation = root.d("elevation")
        // The offset is parsed as a double and then truncated, so 19800.0 becomes 19800; if it is
        // absent the forecast is treated as UTC.
        val offset = root.d("utc_offset_seconds")?.toInt() ?: 0

        // When there is no current block, current is null. A missing is_day counts as daytime, and
        // any value of 1 or more means day.
        val current = (root["current"] as? JsonObject)?.let { c ->
            CurrentWeather(
                timeEpochSec = (c["time"] as? JsonPrimitive)?.longOrNull ?: 0L,
                temperatureC = c.d("temperature_2m"),
                relativeHumidity = c.d("relative_humidity_2m")?.toInt(),
                dewPointC = c.d("dew_point_2m"),
                precipitationMm = c.d("precipitation"),
                weatherCode = c.d("weather_code")?.toInt(),
                cloudCoverPct = c.d("cloud_cover")?.toInt(),
                pressureMslHpa = c.d("pressure_msl"),
                surfacePressureHpa = c.d("surface_pressure"),
                windSpeedKt = c.d("wind_speed_10m"),
                windDirectionDeg = c.d("wind_direction_10m")?.toInt(),
                windGustKt = c.d("wind_gusts_10m"),
                visibilityM = c.d("visibility"),
                isDay = (c.d("is_day") ?: 1.0) >= 1.0,
            )
        }

        val hourly = (root["hourly"] as? JsonObject)?.let { h ->
            val times = (h["time"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.longOrNull } ?: emptyList()
            // Every non-time key becomes a column of nullable doubles. JSON nulls and non-numeric
            // cells become null, and a non-array value becomes an empty column.
            val arrays = h
                .filterKeys { it != "time" }
                .mapValues { (_, v) ->
                    (v as? JsonArray)?.map { el ->
                        if (el is JsonNull) null else (el as? JsonPrimitive)?.doubleOrNull
                    } ?: emptyList()
                }
            HourlySeries(times, arrays)
        } ?: HourlySeries.EMPTY

        return OpenMeteoForecast(lat, lon, elevation, offset, current, hourly)
    }

    /**
     * Returns null for absent keys, JSON null, nested objects or arrays, and non-numeric strings.
     */
    private fun JsonObject.d(key: String): Double? =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.doubleOrNull

    /** Domain hours from the series; missing cells become nulls. */
    fun forecastHours(forecast: OpenMeteoForecast): List<ForecastHour> {
        val h = forecast.hourly
        // Produces one ForecastHour per timestamp. Integer fields truncate toward zero, so a
        // 247.8° wind direction becomes 247.
        return h.times.indices.map { i ->
            ForecastHour(
                timeEpochSec = h.times[i],
                utcOffsetSeconds = forecast.utcOffsetSeconds,
                temperatureC = h.value("temperature_2m", i),
                windSpeedKt = h.value("wind_speed_10m", i),
                windDirectionDeg = h.value("wind_direction_10m", i)?.toInt(),
                windGustKt = h.value("wind_gusts_10m", i),
                precipitationProbability = h.value("precipitation_probability", i)?.toInt(),
                weatherCode = h.value("weather_code", i)?.toInt(),
                cloudCoverLowPct = h.value("cloud_cover_low", i)?.toInt(),
                visibilityM = h.value("visibility", i),
                dewPointC = h.value("dew_point_2m", i),
            )
        }
    }
}
