/*
 * Holds a parsed forecast: location, optional elevation, current conditions and hourly series.
 */
package com.peldafen.sora.core.weather

data class OpenMeteoForecast(
    val latitude: Double,
    val longitude: Double,
    val elevationM: Double?,
    val utcOffsetSeconds: Int,
    val current: CurrentWeather?,
    val hourly: HourlySeries,
)
