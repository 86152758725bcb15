package com.peldafen.sora.core.geo

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.HazardKind
import com.peldafen.sora.core.net.ApiJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Parses an Overpass JSON hazard response into [ParsedHazard] geoms. [parse] returns null when the
 * body can't be read as an Overpass object.
 */
object OverpassParser {
    /**
     * Decimation cap. Above the cap we keep every generation-th vertex plus the last one, a
     * deterministic spread over the whole geometry.
     */
    private const val MAX_POINTS = 400

    /**
     * Any failure while parsing, such as malformed JSON or a non-object root, yields null. An
     * empty list means a readable response with no usable elements.
     */
    fun parse(body: String): List<ParsedHazard>? = try {
        val root = ApiJson.instance.parseToJsonElement(body).jsonObject
        (root["elements"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val tags = obj["tags"] as? JsonObject ?: JsonObject(emptyMap())
            val geomJson = obj["geometry"] as? JsonArray
            val geom = geomJson?.mapNotNull { g ->
                val o = g as? JsonObject ?: return@mapNotNull null
                // A vertex whose lat or lon is missing or non-numeric is dropped, not the whole
                // element.
                val lat = (o["lat"] as? JsonPrimitive)?.doubleOrNull
                val lon = (o["lon"] as? JsonPrimitive)?.doubleOrNull
                if (lat != null && lon != null) GeoPoint(lat, lon) else null
            } ?: emptyList()
            // Fewer than two vertices cannot form a line, so such elements are skipped.
            if (geom.size < 2) return@mapNotNull null

            // Any power tag makes a power line; everything else, even untagged, counts as water.
            val kind = if (tagValue(tags, "power") != null) HazardKind.POWER_LINE else HazardKind.WATER
            // A natural=water way whose ring closes on itself is an area footprint; anything else
            // is a centerline.
            val closed = kind == HazardKind.WATER && tagValue(tags, "natural") == "water" && geom.first() == geom.last()
            val name = tagValue(tags, "name") ?: when {
                tagValue(tags, "power") == "line" -> "Power line"
                tagValue(tags, "power") == "minor_line" -> "Minor power line"
                kind == HazardKind.POWER_LINE -> "Power line"
                // The raw waterway value is capitalised, e.g. "river" becomes "River".
                tagValue(tags, "waterway") != null -> tagValue(tags, "waterway")!!
                    .replaceFirstChar { it.uppercase() }
                else -> "Water"
            }
            ParsedHazard(kind, name, closed, simplify(geom))
        }
    } catch (e: Exception) {
        null
    }

    private fun tagValue(tags: JsonObject, key: String): String? =
        (tags[key] as? JsonPrimitive)?.content

    /**
     * Decimate a vertex list past [MAX_POINTS]. Keeps every [generation]-th vertex (starting with
     * the first) plus the last point.
     */
    private fun simplify(pts: List<GeoPoint>): List<GeoPoint> {
        if (pts.size <= MAX_POINTS) return pts
        // Example: 1000 points gives generation 3, keeping indices 0, 3, …, 999 plus the last
        // point, so it can appear twice.
        val generation = pts.size / MAX_POINTS + 1
        return pts.filterIndexed { i, _ -> i % generation == 0 } + pts.last()
    }
}
