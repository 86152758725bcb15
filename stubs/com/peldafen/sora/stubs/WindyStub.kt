package com.peldafen.sora.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Stand-in for Windy's Point Forecast API (`POST api.windy.com/api/point-forecast/v2`), which
 * can't be reached here. It accepts the keys given with [acceptKey] and answers from forecasts
 * given with [put]: for the requested model it takes the nearest given point and writes, for each
 * requested parameter (`wind`, `temp`, `gh`) and level, the series Windy sends (`wind_u-950h`,
 * `wind_v-950h`, `temp-950h`, `gh-950h`, …) with the step times in `ts` (epoch ms).
 */
class WindyStub : StubServer.Handler {

    /** The values at one level and step: wind components in m/s, temperature in K, height in m. */
    class Level(val windU: Double, val windV: Double, val tempK: Double?, val ghM: Double?)

    /** A forecast for one point: step times (epoch ms) and, per level name, one [Level] a step. */
    class Point(val lat: Double, val lon: Double, val ts: List<Long>, val levels: Map<String, List<Level>>)

    private val keys = mutableSetOf<String>()
    private val points = mutableMapOf<String, MutableList<Point>>()

    fun acceptKey(key: String): WindyStub = apply { synchronized(keys) { keys += key } }

    fun put(model: String, point: Point): WindyStub = apply {
        synchronized(points) { points.getOrPut(model) { mutableListOf() } += point }
    }

    override fun handle(request: StubServer.Request): StubServer.Response? {
        if (request.path != "/api/point-forecast/v2" || request.method != "POST") return null
        val body = runCatching { Json.parseToJsonElement(request.text).jsonObject }.getOrNull()
            ?: return error(400, "Invalid request body")
        val key = body["key"]?.jsonPrimitive?.contentOrNull
        if (key == null || synchronized(keys) { key !in keys }) return error(400, "Invalid API key")
        val lat = body["lat"]?.jsonPrimitive?.doubleOrNull ?: return error(400, "Missing lat")
        val lon = body["lon"]?.jsonPrimitive?.doubleOrNull ?: return error(400, "Missing lon")
        val model = body["model"]?.jsonPrimitive?.contentOrNull ?: return error(400, "Missing model")
        val point = synchronized(points) { points[model].orEmpty() }
            .minByOrNull { hypot(lat - it.lat, (lon - it.lon) * cos(Math.toRadians(lat))) }
            ?: return error(400, "Unsupported model: $model")
        val parameters = body["parameters"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        val levels = body["levels"]?.jsonArray?.map { it.jsonPrimitive.content } ?: listOf("surface")

        fun series(level: String, pick: (Level) -> Double?): JsonArray {
            val data = point.levels[level]
            return JsonArray(point.ts.indices.map { i -> data?.getOrNull(i)?.let(pick)?.let(::JsonPrimitive) ?: JsonNull })
        }
        val out = buildJsonObject {
            put("ts", JsonArray(point.ts.map(::JsonPrimitive)))
            for (level in levels) {
                if ("wind" in parameters) {
                    put("wind_u-$level", series(level) { it.windU })
                    put("wind_v-$level", series(level) { it.windV })
                }
                if ("temp" in parameters) put("temp-$level", series(level) { it.tempK })
                if ("gh" in parameters && level != "surface") put("gh-$level", series(level) { it.ghM })
            }
        }
        return StubServer.Response(200, Json.encodeToString(JsonObject.serializer(), out))
    }

    private fun error(status: Int, message: String) =
        StubServer.Response(status, buildJsonObject { put("message", message) }.toString())

    companion object {
        const val HOST = "api.windy.com"
    }
}
