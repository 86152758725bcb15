/*
 * Holds one hour of forecast data at an epoch-second time with a UTC offset; every weather reading
 * is nullable, so any may be absent.
 */
package com.peldafen.sora.core.weather

data class ForecastHour(
    val timeEpochSec: Long,
    val utcOffsetSeconds: Int,
    val temperatureC: Double?,
    val windSpeedKt: Double?,
    val windDirectionDeg: Int?,
    val windGustKt: Double?,
    val precipitationProbability: Int?,
    val weatherCode: Int?,
    val cloudCoverLowPct: Int?,
    val visibilityM: Double?,
    val dewPointC: Double?,
)
