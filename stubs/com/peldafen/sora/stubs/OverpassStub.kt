// Stand-in for the Overpass API (overpass-api.de and its mirrors), which can't be reached here. It
// answers `[out:json]` queries from the ways given to it at run time: each `way[...]` filter of the
// query is matched against the ways' tags, and a way is returned when one of its vertices lies inside
// the query's `(around:R,lat,lon)` circle or `(s,w,n,e)` box, with its geometry inline ("out geom").
package com.peldafen.sora.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URLDecoder

class OverpassStub(private val ways: List<Way>) : StubServer.Handler {

    /** An OSM way: its tags and its vertices as (lat, lon). */
    class Way(val id: Long, val tags: Map<String, String>, val geometry: List<Pair<Double, Double>>)

    override fun handle(request: StubServer.Request): StubServer.Response? {
        if (!request.path.endsWith("/interpreter")) return null
        val query = request.query["data"] ?: request.text.split('&')
            .firstOrNull { it.startsWith("data=") }?.let { URLDecoder.decode(it.removePrefix("data="), "UTF-8") }
            ?: return StubServer.Response(400, "no query", "text/plain")
        val statements = Regex("""way((?:\["[^"]+"(?:=\s*"[^"]*")?])+)\(([^)]*)\)""").findAll(query).toList()
        if (statements.isEmpty()) return StubServer.Response(400, "unsupported query", "text/plain")
        val hits = ways.filter { way -> statements.any { matches(way, it.groupValues[1], it.groupValues[2]) } }
        val body = buildJsonObject {
            put("version", 0.6)
            put("elements", JsonArray(hits.map { way ->
                buildJsonObject {
                    put("type", "way"); put("id", way.id)
                    put("tags", JsonObject(way.tags.mapValues { JsonPrimitive(it.value) }))
                    put("geometry", buildJsonArray {
                        way.geometry.forEach { (lat, lon) -> add(buildJsonObject { put("lat", lat); put("lon", lon) }) }
                    })
                }
            }))
        }
        return StubServer.Response(200, body.toString())
    }

    private fun matches(way: Way, filters: String, area: String): Boolean {
        val tagsOk = Regex("""\["([^"]+)"(?:=\s*"([^"]*)")?]""").findAll(filters).all { f ->
            val v = way.tags[f.groupValues[1]]
            v != null && (f.groups[2] == null || v == f.groupValues[2])
        }
        if (!tagsOk) return false
        val around = Regex("""around:\s*([\d.]+)\s*,\s*(-?[\d.]+)\s*,\s*(-?[\d.]+)""").find(area)
        if (around != null) {
            val (r, lat, lon) = around.destructured
            return way.geometry.any { (a, b) -> GeoStubMath.distanceM(lat.toDouble(), lon.toDouble(), a, b) <= r.toDouble() }
        }
        val box = area.split(',').mapNotNull { it.trim().toDoubleOrNull() }
        if (box.size == 4) {
            val (s, w, n, e) = box
            return way.geometry.any { (a, b) -> a in s..n && b in w..e }
        }
        return false
    }

    companion object {
        val HOSTS = listOf("overpass-api.de", "lz4.overpass-api.de", "z.overpass-api.de")
    }
}
