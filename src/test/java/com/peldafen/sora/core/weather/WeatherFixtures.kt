package com.peldafen.sora.core.weather

import com.peldafen.sora.core.net.HttpClientProvider
import com.peldafen.sora.stubs.OpenMeteoStub
import com.peldafen.sora.stubs.StubServer
import kotlin.math.pow

/**
 * Forecast data for the Open-Meteo stand-in: 72 hours from two hours before the current hour, with
 * the same surface values every hour and winds aloft that grow with height.
 */
fun forecastPoint(
    lat: Double,
    lon: Double,
    elevationM: Double = 100.0,
    utcOffsetSeconds: Int = 0,
    windKt: Double = 8.0,
    gustKt: Double = 12.0,
    windFromDeg: Double = 270.0,
    weatherCode: Double = 1.0,
    lowCloudPct: Double = 10.0,
): OpenMeteoStub.Point {
    val hours = 72
    val start = System.currentTimeMillis() / 1000 / 3600 * 3600 - 2 * 3600
    fun same(v: Double) = List(hours) { v }
    val values = mutableMapOf(
        "temperature_2m" to same(20.0), "dew_point_2m" to same(10.0), "relative_humidity_2m" to same(52.0),
        "precipitation" to same(0.0), "precipitation_probability" to same(0.0), "weather_code" to same(weatherCode),
        "cloud_cover" to same(lowCloudPct), "cloud_cover_low" to same(lowCloudPct), "cloud_cover_mid" to same(0.0),
        "cloud_cover_high" to same(0.0), "pressure_msl" to same(1015.0), "surface_pressure" to same(1003.0),
        "wind_speed_10m" to same(windKt), "wind_direction_10m" to same(windFromDeg), "wind_gusts_10m" to same(gustKt),
        "visibility" to same(24_000.0), "is_day" to same(1.0),
    )
    for (hPa in OpenMeteoClient.PRESSURE_LEVELS) {
        // ISA height of the pressure level; wind grows 1 kt per 300 m and veers 10° per km.
        val height = 44_330.8 * (1 - (hPa / 1013.25).pow(0.190263))
        values["geopotential_height_${hPa}hPa"] = same(height)
        values["wind_speed_${hPa}hPa"] = same(windKt + height / 300)
        values["wind_direction_${hPa}hPa"] = same((windFromDeg + height / 100) % 360)
        values["temperature_${hPa}hPa"] = same(15 - 0.0065 * height)
    }
    return OpenMeteoStub.Point(lat, lon, elevationM, utcOffsetSeconds, start, values)
}

/**
 * Takes the network away: stops the stand-in server while the app's HTTP still points at its
 * closed port, so requests fail as offline ones do and none goes out to the real hosts.
 */
fun StubServer.goOffline() {
    val url = baseUrl
    close()
    HttpClientProvider.localServer = url
}
