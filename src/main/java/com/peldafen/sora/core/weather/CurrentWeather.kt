package com.peldafen.sora.core.weather

/** Current weather conditions; nullable values may be absent. */
data class CurrentWeather(
    val timeEpochSec: Long,
    val temperatureC: Double?,
    val relativeHumidity: Int?,
    val dewPointC: Double?,
    val precipitationMm: Double?,
    val weatherCode: Int?,
    val cloudCoverPct: Int?,
    val pressureMslHpa: Double?,
    val surfacePressureHpa: Double?,
    val windSpeedKt: Double?,
    val windDirectionDeg: Int?,
    val windGustKt: Double?,
    val visibilityM: Double?,
    val isDay: Boolean,
)
