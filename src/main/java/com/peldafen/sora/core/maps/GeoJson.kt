/*
 * Builds GeoJSON features and feature collections with kotlinx.serialization. point, line and
 * polygon each wrap a geometry object through the private feature helper, which copies a property
 * map into "properties". collection serializes a list of features to a string. merge parses such
 * strings back and concatenates their feature arrays.
 */
package com.peldafen.sora.core.maps

import com.peldafen.sora.core.calc.GeoPoint

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Minimal GeoJSON builder on kotlinx.serialization. Coordinates are [lon, lat]. */
object GeoJson {

    fun point(p: GeoPoint, props: Map<String, Any?> = emptyMap()): JsonObject =
        feature(buildJsonObject {
            put("type", "Point")
            put("coordinates", coord(p))
        }, props)

    fun line(points: List<GeoPoint>, props: Map<String, Any?> = emptyMap()): JsonObject =
        feature(buildJsonObject {
            put("type", "LineString")
            put("coordinates", JsonArray(points.map { coord(it) }))
        }, props)

    fun polygon(points: List<GeoPoint>, props: Map<String, Any?> = emptyMap()): JsonObject {
        // Closes the ring by appending the first point unless it already equals the last, so A,B,C
        // becomes A,B,C,A. An empty list is passed through unchanged, and only a single outer ring
        // is written.
        val ring = if (points.isNotEmpty() && points.first() != points.last()) points + points.first() else points
        return feature(buildJsonObject {
            put("type", "Polygon")
            put("coordinates", JsonArray(listOf(JsonArray(ring.map { coord(it) }))))
        }, props)
    }

    fun collection(features: List<JsonObject>): String = buildJsonObject {
        put("type", "FeatureCollection")
        put("features", JsonArray(features))
    }.toString()

    fun merge(vararg collections: String): String = collection(
        collections.filterNot { it == EMPTY }
            .flatMap {
                // A string that fails to parse or lacks "features" throws inside runCatching and
                // contributes no features instead of failing the whole merge.
                runCatching { Json.parseToJsonElement(it).jsonObject["features"]!!.jsonArray }
                    .getOrDefault(JsonArray(emptyList()))
            }
            .map { it as JsonObject },
    )

    /**
     * merge skips inputs by plain string equality with this value.
     */
    val EMPTY = collection(emptyList())

    /**
     * Longitude comes before latitude, as GeoJSON positions require.
     */
    private fun coord(p: GeoPoint) = buildJsonArray {
        add(JsonPrimitive(p.lon))
        add(JsonPrimitive(p.lat))
    }

    private fun feature(geometry: JsonObject, props: Map<String, Any?>) = buildJsonObject {
        put("type", "Feature")
        put("geometry", geometry)
        putJsonObject("properties") {
            for ((k, v) in props) {
                // A null value drops the key entirely. Numbers and booleans stay JSON primitives,
                // and anything else, such as an enum, is written as its toString text.
                when (v) {
                    null -> {}
                    is Number -> put(k, v)
                    is Boolean -> put(k, v)
                    else -> put(k, v.toString())
                }
            }
        }
    }
}
