package com.peldafen.sora.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Stand-in for Open-Meteo's forecast and elevation API (`api.open-meteo.com`: `/v1/forecast`,
 * `/v1/elevation`), which can't be reached here. It answers from forecasts given to it at run time
 * with [put]: for each request it picks the nearest given point of the requested model, cuts the
 * hours from the current hour on (`forecast_hours`), keeps only the requested `current` and
 * `hourly` variables, converts wind to the requested `wind_speed_unit` and writes the times in the
 * requested `timeformat`, in Open-Meteo's JSON shape.
 */
class OpenMeteoStub : StubServer.Handler {

    /**
     * A forecast for one point. [hourly] maps Open-Meteo variable names to one value per hour from
     * [startEpochSec] (hour-aligned); wind speeds and gusts are in knots. A variable that is not
     * given comes back as nulls, as Open-Meteo sends for data a model lacks.
     */
    class Point(
        val latitude: Double,
        val longitude: Double,
        val elevationM: Double,
        val utcOffsetSeconds: Int,
        val startEpochSec: Long,
        val hourly: Map<String, List<Double?>>,
    )

    private val points = mutableMapOf<String, MutableList<Point>>()

    /**
     * Serves [point] for [model] (an Open-Meteo model id), or for any model when null, in place of
     * an earlier forecast given for the same coordinates.
     */
    fun put(point: Point, model: String? = null): OpenMeteoStub = apply {
        synchronized(points) {
            val list = points.getOrPut(model ?: ANY) { mutableListOf() }
            list.removeAll { it.latitude == point.latitude && it.longitude == point.longitude }
            list += point
        }
    }

    override fun handle(request: StubServer.Request): StubServer.Response? = when (request.path) {
        "/v1/forecast" -> forecast(request)
        "/v1/elevation" -> elevation(request)
        else -> null
    }

    private fun forecast(request: StubServer.Request): StubServer.Response {
        val q = request.query
        val lat = q["latitude"]?.toDoubleOrNull() ?: return error("Parameter 'latitude' is missing")
        val lon = q["longitude"]?.toDoubleOrNull() ?: return error("Parameter 'longitude' is missing")
        val model = q["models"] ?: "best_match"
        val candidates = synchronized(points) { points[model] ?: points[ANY] }.orEmpty()
        val point = candidates.minByOrNull { distance(lat, lon, it.latitude, it.longitude) }
            ?: return error("No data is available for this location")

        val nowHour = System.currentTimeMillis() / 1000 / 3600 * 3600
        val length = point.hourly.values.maxOfOrNull { it.size } ?: 0
        val first = ((nowHour - point.startEpochSec) / 3600).toInt().coerceIn(0, length)
        val count = (q["forecast_hours"]?.toIntOrNull() ?: 168).coerceAtMost(length - first)
        val unix = q["timeformat"] == "unixtime"
        val windFactor = when (q["wind_speed_unit"]) {
            "kn" -> 1.0
            "ms" -> 0.514444
            "mph" -> 1.150779
            else -> 1.852
        }

        fun value(name: String, index: Int): Double? {
            val v = point.hourly[name]?.getOrNull(index) ?: return null
            return if (name.startsWith("wind_speed") || name.startsWith("wind_gusts")) v * windFactor else v
        }
        fun time(epochSec: Long) = if (unix) JsonPrimitive(epochSec)
        else JsonPrimitive(ISO.format(Instant.ofEpochSecond(epochSec + point.utcOffsetSeconds)))

        val body = buildJsonObject {
            put("latitude", point.latitude)
            put("longitude", point.longitude)
            put("generationtime_ms", 0.1)
            put("utc_offset_seconds", point.utcOffsetSeconds)
            put("elevation", point.elevationM)
            vars(q["current"]).takeIf { it.isNotEmpty() }?.let { names ->
                put("current", buildJsonObject {
                    put("time", time(point.startEpochSec + first * 3600L))
                    put("interval", 900)
                    names.forEach { put(it, value(it, first)) }
                })
            }
            vars(q["hourly"]).takeIf { it.isNotEmpty() }?.let { names ->
                put("hourly", buildJsonObject {
                    put("time", JsonArray(List(count) { time(point.startEpochSec + (first + it) * 3600L) }))
                    names.forEach { name ->
                        put(name, JsonArray(List(count) { i -> value(name, first + i)?.let(::JsonPrimitive) ?: JsonNull }))
                    }
                })
            }
        }
        return StubServer.Response(200, Json.encodeToString(kotlinx.serialization.json.JsonObject.serializer(), body))
    }

    /** One elevation a coordinate pair; both parameters may hold comma-separated lists. */
    private fun elevation(request: StubServer.Request): StubServer.Response {
        val lats = request.query["latitude"]?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }.orEmpty()
        val lons = request.query["longitude"]?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }.orEmpty()
        if (lats.isEmpty() || lats.size != lons.size) return error("Parameter 'latitude' and 'longitude' must have the same number of elements")
        val all = synchronized(points) { points.values.flatten() }
        if (all.isEmpty()) return error("No elevation data")
        val heights = lats.indices.map { i ->
            JsonPrimitive(all.minBy { distance(lats[i], lons[i], it.latitude, it.longitude) }.elevationM)
        }
        return StubServer.Response(200, buildJsonObject { put("elevation", JsonArray(heights)) }.toString())
    }

    private fun vars(list: String?): List<String> = list?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    private fun error(reason: String) = StubServer.Response(
        400, buildJsonObject { put("error", true); put("reason", reason) }.toString(),
    )

    /** Flat-earth distance in degrees of latitude; enough to pick the nearest given point. */
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        hypot(lat1 - lat2, (lon1 - lon2) * cos(Math.toRadians((lat1 + lat2) / 2)))

    companion object {
        const val HOST = "api.open-meteo.com"
        private const val ANY = ""
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm").withZone(ZoneOffset.UTC)
    }
}
