package com.peldafen.sora.core.calc

import com.peldafen.sora.core.weather.WeatherCodes
import kotlin.math.roundToInt

/**
 * Evaluates conditions against the pilot's personal [PersonalLimits]. Deterministic, pure Kotlin.
 *
 * Hard limits (wind, gust, ceiling, visibility, thunderstorm) can produce NO_GO. Softer warnings
 * (precipitation, fog, moderate gusting) produce CAUTION. [GoStatus.UNKNOWN] is returned when there
 * is neither wind nor weather-code data to decide on.
 */
object GoNoGoEvaluator {

    /**
     * Visibility (km) below which a CAUTION is raised. NO_GO uses the configured
     * min-visibility limit instead.
     */
    const val LOW_VISIBILITY_KM = 5.0

    /** True when the visibility is below 5 km. */
    fun lowVisibility(visibilityKm: Double?): Boolean =
        visibilityKm != null && visibilityKm < LOW_VISIBILITY_KM

    fun evaluate(input: ConditionsInput, limits: PersonalLimits): GoNoGoResult {
        // Only when wind and weather code are both missing; ceiling, visibility or gust data alone
        // still yield UNKNOWN.
        if (input.windKt == null && input.weatherCode == null) {
            return GoNoGoResult.UNKNOWN
        }
        val noGo = mutableListOf<String>()
        val caution = mutableListOf<String>()

        if (WeatherCodes.isThunderstorm(input.weatherCode)) {
            noGo += "Thunderstorm"
        }
        // Convective cloud reported by a station; raised independently of the weather code,
        // so it still shows when the weather code is clear.
        input.convectiveCloudStation?.let {
            caution += "Cumulonimbus / towering cumulus reported ($it)"
        }

        input.windKt?.let { wind ->
            when {
                wind > limits.maxWindKt -> noGo += "Wind ${wind.roundToInt()} kt > your ${limits.maxWindKt} kt limit"
                // The caution band is above 80% of the limit: with a 20 kt limit, wind over 16 up
                // to 20 kt.
                wind > limits.maxWindKt * 0.8 -> caution += "Wind ${wind.roundToInt()} kt near your ${limits.maxWindKt} kt limit"
            }
        }
        input.gustKt?.let { gust ->
            if (gust > limits.maxGustKt) {
                noGo += "Gusts ${gust.roundToInt()} kt > your ${limits.maxGustKt} kt limit"
            }
            // Without a mean wind the spread is gust minus itself, zero, so no gusty caution is
            // raised.
            val spread = gust - (input.windKt ?: gust)
            if (spread > limits.maxGustSpreadKt) {
                caution += "Gusty: ${spread.roundToInt()} kt gust spread"
            }
        }
        input.ceilingFtAgl?.let { ceiling ->
            when {
                ceiling < limits.minCeilingFtAgl -> noGo += "Ceiling $ceiling ft < your ${limits.minCeilingFtAgl} ft minimum"
                // With a 1000 ft minimum, ceilings from 1000 up to below 2500 ft give a caution.
                ceiling < limits.minCeilingFtAgl + 1500 -> caution += "Ceiling $ceiling ft is low"
            }
        }
        input.visibilityKm?.let { vis ->
            when {
                vis < limits.minVisibilityKm -> {
                    val actual = "%.1f".format(vis)
                    val min = "%.1f".format(limits.minVisibilityKm)
                    noGo += "Visibility $actual km < your $min km minimum"
                }
                // Reached only when visibility is at or above the configured minimum, so a minimum
                // of 5 km or more never gets here.
                vis < LOW_VISIBILITY_KM -> {
                    val actual = "%.1f".format(vis)
                    caution += "Low visibility $actual km (below 5.0 km)"
                }
            }
        }
        if (WeatherCodes.isPrecipitation(input.weatherCode)) {
            caution += WeatherCodes.description(input.weatherCode)
        }
        if (WeatherCodes.isFog(input.weatherCode)) {
            caution += "Fog"
        }
        input.precipitationProbability?.let { p ->
            if (p >= 60) caution += "Rain chance $p%"
        }

        return when {
            // NO_GO reasons list hard-limit failures first, then any cautions, so every concern is
            // shown.
            noGo.isNotEmpty() -> GoNoGoResult(GoStatus.NO_GO, noGo + caution)
            caution.isNotEmpty() -> GoNoGoResult(GoStatus.CAUTION, caution)
            else -> GoNoGoResult(GoStatus.GO, listOf("Within your limits"))
        }
    }
}
