package com.peldafen.sora.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.roundToInt

/**
 * Stand-in for the aviation weather data service's METAR endpoint
 * (`aviationweather.gov/api/data/metar?ids=…&format=json`), which can't be reached here. It is
 * given raw METAR reports at run time with [put] and, like the service, decodes each one into
 * its JSON fields: station (`icaoId`), `rawOb`, visibility in statute miles (`visib`, "6+" for 6 SM
 * or more) and the cloud layers (`clouds`, cover and base in feet). Stations without a report
 * get 204 No Content, as from the service.
 */
class MetarStub : StubServer.Handler {

    private val reports = mutableMapOf<String, String>()

    /** Serves [rawOb] (e.g. "EGLL 121250Z 24012KT 9999 BKN030 15/08 Q1015") as its station's latest report. */
    fun put(rawOb: String): MetarStub = apply {
        val station = rawOb.trim().split(Regex("\\s+")).first { it != "METAR" && it != "SPECI" }
        synchronized(reports) { reports[station.uppercase()] = rawOb.trim() }
    }

    override fun handle(request: StubServer.Request): StubServer.Response? {
        if (request.path != "/api/data/metar") return null
        val ids = request.query["ids"]?.split(',')?.map { it.trim().uppercase() }.orEmpty()
        val found = synchronized(reports) { ids.mapNotNull { reports[it] } }
        if (found.isEmpty()) return StubServer.Response(204, ByteArray(0))
        return StubServer.Response(200, JsonArray(found.map(::decode)).toString())
    }

    private fun decode(rawOb: String): JsonObject {
        val groups = rawOb.substringBefore(" RMK").split(Regex("\\s+")).filter { it != "METAR" && it != "SPECI" }
        var visib: JsonPrimitive? = null
        val clouds = mutableListOf<JsonObject>()
        for ((i, g) in groups.withIndex()) {
            when {
                i == 0 -> Unit
                g == "CAVOK" || g == "9999" || g == "P6SM" -> visib = JsonPrimitive("6+")
                g.matches(Regex("\\d{4}")) && visib == null ->
                    visib = JsonPrimitive(miles(g.toInt() / METRES_PER_MILE))
                g.endsWith("SM") -> visib = JsonPrimitive(miles(statuteMiles(g.removeSuffix("SM"), groups.getOrNull(i - 1))))
                else -> CLOUD.matchEntire(g)?.let { m ->
                    clouds += buildJsonObject {
                        put("cover", m.groupValues[1])
                        m.groupValues[2].toIntOrNull()?.let { put("base", it * 100) }
                    }
                }
            }
        }
        return buildJsonObject {
            put("icaoId", groups.first().uppercase())
            put("rawOb", rawOb)
            visib?.let { put("visib", it) }
            put("clouds", JsonArray(clouds))
        }
    }

    /** "1/2" → 0.5, "3" → 3; a whole number in the group before ("1 1/2SM") is added. */
    private fun statuteMiles(text: String, before: String?): Double {
        val frac = if ('/' in text) text.substringBefore('/').toDouble() / text.substringAfter('/').toDouble() else text.toDouble()
        val whole = before?.takeIf { '/' in text }?.toIntOrNull() ?: 0
        return whole + frac
    }

    private fun miles(v: Double): Double = (v * 100).roundToInt() / 100.0

    companion object {
        const val HOST = "aviationweather.gov"
        private const val METRES_PER_MILE = 1609.344
        private val CLOUD = Regex("(FEW|SCT|BKN|OVC|VV)(\\d{3}|///)(CB|TCU)?")
    }
}
