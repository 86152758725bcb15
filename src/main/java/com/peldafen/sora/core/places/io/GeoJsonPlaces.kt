/*
 * Converts between GeoJSON text and lists of ParsedPlace. On read, the root object is unwrapped as
 * a FeatureCollection, a Feature or a bare geometry, and each geometry is passed with its
 * properties to handle, which picks a PlaceType per geometry kind and builds points through pos,
 * line and ring. On write, each place becomes one Feature whose geometry kind and styling keys
 * follow its type. Point times travel as an index-aligned coordTimes array.
 */
package com.peldafen.sora.core.places.io

import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * GeoJSON reader/writer for place sets, using the styling properties
 * `stroke`/`marker-color`, `fill`, `fill-opacity` and `name`.
 * Also accepts a raw Geometry or a single Feature as input.
 *
 * Track times are carried as a parallel `coordTimes` array of ISO-8601 strings
 * on the Feature (or per MultiLineString member when reading).
 */
object GeoJsonPlaces {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun read(text: String, fallbackName: String): ImportResult {
        // Malformed text makes the parse throw, and a non-object root makes the jsonObject cast
        // throw. Both failures reach the caller.
        val root = json.parseToJsonElement(text).jsonObject
        val places = mutableListOf<ParsedPlace>()
        // Unlike the str lookups, a blank root name is kept as it is, not replaced by
        // fallbackName.
        val collName = (root["name"] as? JsonPrimitive)?.contentOrNull ?: fallbackName
        // Any other or missing type treats the root as a bare geometry with no properties, so
        // names default to an empty string.
        when ((root["type"] as? JsonPrimitive)?.contentOrNull) {
            "FeatureCollection" -> root["features"]?.jsonArray?.forEach { f ->
                val feat = f.jsonObject
                // A null or non-object geometry becomes null and is skipped. A features entry that
                // is not an object makes the jsonObject cast throw.
                handle(places, feat["geometry"] as? JsonObject, feat["properties"] as? JsonObject)
            }
            "Feature" -> handle(places, root["geometry"] as? JsonObject, root["properties"] as? JsonObject)
            else -> handle(places, root, null)
        }
        return ImportResult(collName, places)
    }

    private fun handle(out: MutableList<ParsedPlace>, geom: JsonObject?, props: JsonObject?) {
        geom ?: return
        val type = (geom["type"] as? JsonPrimitive)?.contentOrNull ?: return
        // Tried in order: name, then title, then Name. str skips blank values, so a blank name
        // falls through to title.
        val name = str(props, "name") ?: str(props, "title") ?: str(props, "Name") ?: ""
        val desc = str(props, "description") ?: str(props, "desc") ?: ""
        val color = Colors.normalize(str(props, "stroke") ?: str(props, "marker-color") ?: str(props, "color"))
        // A times value that is not an array yields null instead of throwing.
        val times = (props?.get("coordTimes") ?: props?.get("times"))?.let { runCatching { it.jsonArray }.getOrNull() }
        // Explicit type hint wins over geometry heuristics (our own embedded keywords).
        val hint = props?.let { str(it, "type") }?.uppercase(Locale.US)?.let { h -> PlaceType.entries.firstOrNull { it.name == h } }

        // Only the LineString branch consults the type hint.
        when (type) {
            "Point" -> out += ParsedPlace(PlaceType.WAYPOINT, name,
                listOfNotNull(geom["coordinates"]?.pos()), desc, color)
            "LineString" -> {
                val pts = geom["coordinates"].line(times)
                // With no hint, a single timed point is enough to make the line a TRACK.
                val t = hint ?: if (pts.any { it.t != null }) PlaceType.TRACK else PlaceType.ROUTE
                // A line cannot be a WAYPOINT or an AREA, so those hints become ROUTE.
                out += ParsedPlace(if (t == PlaceType.WAYPOINT || t == PlaceType.AREA) PlaceType.ROUTE else t, name, pts, desc, color)
            }
            "Polygon" -> geom["coordinates"]?.jsonArray?.firstOrNull()?.let {
                // Only the outer ring is read, so polygon holes are dropped.
                out += ParsedPlace(PlaceType.AREA, name, ring(it), desc, color) }
            "MultiPoint" -> geom["coordinates"]?.jsonArray?.forEach { p ->
                p.pos()?.let { out += ParsedPlace(PlaceType.WAYPOINT, name, listOf(it), desc, color) } }
            "MultiLineString" -> geom["coordinates"]?.jsonArray?.forEachIndexed { i, l ->
                val pts = l.line(times?.getOrNull(i)?.let { runCatching { it.jsonArray }.getOrNull() })
                // The hint is ignored here. Member i takes its times from times[i], which must
                // itself be an array.
                val t = if (pts.any { it.t != null }) PlaceType.TRACK else PlaceType.ROUTE
                out += ParsedPlace(t, name, pts, desc, color)
            }
            "MultiPolygon" -> geom["coordinates"]?.jsonArray?.forEach { p ->
                p.jsonArray.firstOrNull()?.let { out += ParsedPlace(PlaceType.AREA, name, ring(it), desc, color) } }
            "GeometryCollection" -> (geom["geometries"] as? JsonArray)?.forEach { handle(out, it.jsonObject, props) }
        }
    }

    /**
     * Returns null for a missing key, a non-primitive value, JSON null or blank text, so the ?:
     * chains above fall through.
     */
    private fun str(o: JsonObject?, k: String) = (o?.get(k) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun JsonElement.pos(): PlacePoint? {
        val c = this as? JsonArray ?: return null
        // GeoJSON stores longitude first, while PlacePoint takes latitude first. A position with
        // fewer than two numeric entries yields null.
        val lon = c.getOrNull(0)?.jsonPrimitive?.doubleOrNull ?: return null
        val lat = c.getOrNull(1)?.jsonPrimitive?.doubleOrNull ?: return null
        return PlacePoint(lat, lon, c.getOrNull(2)?.jsonPrimitive?.doubleOrNull)
    }

    private fun JsonElement?.line(times: JsonArray?): List<PlacePoint> {
        val coords = this as? JsonArray ?: return emptyList()
        // Index i is the original coordinate index, so dropping unreadable positions does not
        // shift the time alignment.
        return coords.mapIndexedNotNull { i, c ->
            c.pos()?.copy(t = times?.getOrNull(i)?.let { el ->
                val p = el.jsonPrimitive
                // A time is parsed as an ISO-8601 string, with its numeric value as the fallback.
                // A time that is an object or an array makes the jsonPrimitive cast throw.
                p.contentOrNull?.let(Iso8601::parse) ?: p.doubleOrNull?.toLong()
            })
        }
    }

    // GeoJSON rings repeat the closing vertex; ours don't.
    private fun ring(el: JsonElement): List<PlacePoint> = el.line(null).let {
        // Example: a closed square of 5 vertices with the first equal to the last becomes 4
        // vertices. Rings of 3 or fewer points are left unchanged. Elevation is not compared.
        if (it.size > 3 && it.first().lat == it.last().lat && it.first().lon == it.last().lon) it.dropLast(1) else it
    }

    fun write(name: String, places: List<ParsedPlace>): String = buildJsonObject {
        put("type", "FeatureCollection")
        put("name", name)
        putJsonArray("features") {
            places.forEach { pl ->
                add(buildJsonObject {
                    put("type", "Feature")
                    putJsonObject("properties") {
                        put("name", pl.name)
                        if (pl.description.isNotBlank()) put("description", pl.description)
                        // read reads this key back as the type hint.
                        put("type", pl.type.name)
                        // A missing or unrecognised color is written as the default orange.
                        val color = Colors.normalize(pl.color) ?: "#FF8A00"
                        put(if (pl.type == PlaceType.WAYPOINT) "marker-color" else "stroke", color)
                        if (pl.type == PlaceType.AREA) { put("fill", color); put("fill-opacity", 0.3) }
                        // Times are written only when every point has one, which keeps coordTimes
                        // index-aligned. A partly timed track loses all of its times.
                        if (pl.type == PlaceType.TRACK && pl.points.all { it.t != null }) {
                            putJsonArray("coordTimes") { pl.points.forEach { add(JsonPrimitive(Iso8601.format(it.t!!))) } }
                        }
                    }
                    putJsonObject("geometry") {
                        when (pl.type) {
                            PlaceType.WAYPOINT -> {
                                put("type", "Point")
                                // first() throws if a waypoint has no points.
                                put("coordinates", pl.points.first().coord())
                            }
                            PlaceType.ROUTE, PlaceType.TRACK -> {
                                put("type", "LineString")
                                put("coordinates", JsonArray(pl.points.map { it.coord() }))
                            }
                            PlaceType.AREA -> {
                                put("type", "Polygon")
                                // Repeats the first vertex to close the ring, which reverses the
                                // drop in ring. first() throws on an empty area.
                                val ring = pl.points + pl.points.first()
                                put("coordinates", JsonArray(listOf(JsonArray(ring.map { it.coord() }))))
                            }
                        }
                    }
                })
            }
        }
    }.toString()

    private fun PlacePoint.coord(): JsonArray = buildJsonArray {
        // ~1 cm precision, no float noise.
        add(JsonPrimitive((lon * 1e7).roundToLong() / 1e7))
        // Example: a longitude of 13.123456789 times 1e7 rounds to 131234568, giving 13.1234568.
        add(JsonPrimitive((lat * 1e7).roundToLong() / 1e7))
        // Elevation is rounded to one decimal place.
        ele?.let { add(JsonPrimitive((it * 10.0).roundToLong() / 10.0)) }
    }
}
