/*
 * Builds Open-Meteo request URLs and fetches forecasts and elevation through HttpClientProvider,
 * returning null whenever the HTTP call or the parsing fails. fetchForecast builds the URL from
 * the companion's variable lists, hands the body to OpenMeteoParser, and pairs the parsed result
 * with the raw text. Coordinates are formatted with four decimals in the US locale, so the decimal
 * separator in URLs is always a dot.
 */
package com.peldafen.sora.core.weather

import com.peldafen.sora.core.net.ApiJson
import com.peldafen.sora.core.net.HttpClientProvider
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Locale

/** Fetches from Open-Meteo (https://open-meteo.com). */
class OpenMeteoClient(private val http: HttpClientProvider = HttpClientProvider()) {

    /** Returns the parsed forecast plus the raw JSON, or null on failure. */
    fun fetchForecast(
        latitude: Double,
        longitude: Double,
        model: WeatherModel = WeatherModel.BEST_MATCH,
        forecastHours: Int = 48,
    ): Pair<OpenMeteoForecast, String>? {
        val url = forecastUrl(latitude, longitude, model, forecastHours)
        val raw = http.get(url) ?: return null
        val forecast = OpenMeteoParser.parse(raw) ?: return null
        return forecast to raw
    }

    /** Elevation (metres) for a point, or null on failure. */
    fun fetchElevationMeters(latitude: Double, longitude: Double): Double? {
        val url = "https://api.open-meteo.com/v1/elevation" +
            "?latitude=${fmt(latitude)}&longitude=${fmt(longitude)}"
        val raw = http.get(url) ?: return null
        // The first number in the "elevation" array is taken; a missing key, a non-array value, an
        // empty array or a non-numeric entry gives null, and malformed JSON is caught.
        return try {
            (ApiJson.instance.parseToJsonElement(raw).jsonObject["elevation"] as? JsonArray)
                ?.firstOrNull()?.jsonPrimitive?.doubleOrNull
        } catch (_: Exception) { null }
    }

    companion object {
        private val CURRENT_VARS = listOf(
            "temperature_2m", "relative_humidity_2m", "dew_point_2m", "precipitation",
            "weather_code", "cloud_cover", "pressure_msl", "surface_pressure",
            "wind_speed_10m", "wind_direction_10m", "wind_gusts_10m", "visibility", "is_day",
        )

        private val HOURLY_SURFACE_VARS = listOf(
            "temperature_2m", "dew_point_2m", "precipitation_probability", "weather_code",
            "cloud_cover", "cloud_cover_low", "cloud_cover_mid", "cloud_cover_high",
            "visibility", "wind_speed_10m", "wind_direction_10m", "wind_gusts_10m",
            "wind_speed_80m", "wind_direction_80m", "wind_speed_120m", "wind_direction_120m",
            "wind_speed_180m", "wind_direction_180m",
        )

        /**
         * There are 14 levels in hPa, and pressureLevelVars turns each into four hourly names,
         * giving 56.
         */
        val PRESSURE_LEVELS = listOf(1000, 975, 950, 925, 900, 850, 800, 700, 600, 500, 400, 300, 250, 200)

        fun pressureLevelVars(): List<String> = PRESSURE_LEVELS.flatMap { hPa ->
            listOf(
                "wind_speed_${hPa}hPa", "wind_direction_${hPa}hPa",
                "temperature_${hPa}hPa", "geopotential_height_${hPa}hPa",
            )
        }

        fun forecastUrl(latitude: Double, longitude: Double, model: WeatherModel, forecastHours: Int): String {
            // There are 18 surface names plus 56 pressure-level names, so 74 comma-joined hourly
            // names.
            val hourly = (HOURLY_SURFACE_VARS + pressureLevelVars()).joinToString(",")
            return "https://api.open-meteo.com/v1/forecast" +
                "?latitude=${fmt(latitude)}&longitude=${fmt(longitude)}" +
                "&current=${CURRENT_VARS.joinToString(",")}" +
                "&hourly=$hourly" +
                "&wind_speed_unit=kn&timeformat=unixtime&timezone=auto" +
                "&forecast_hours=$forecastHours" +
                "&models=${model.id}"
        }

        /**
         * For example, 51.5 becomes "51.5000"; Locale.US keeps locales that use comma decimals
         * from producing "51,5000".
         */
        private fun fmt(v: Double) = "%.4f".format(Locale.US, v)
    }
}
