// Stand-in for the map servers the app's styles name (OpenFreeMap's styles, TileJSON and tiles;
// raster tile servers such as EOX or OpenStreetMap), which can't be reached here. It serves the style
// JSON given at run time by path, a TileJSON for each given tile set, and tiles made by the given
// function for the z/x/y of any path ending in three numbers (in the order the URL template names them).
package com.peldafen.sora.stubs

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class TileServerStub(
    /** Style JSON by request path, e.g. "/styles/liberty". */
    private val styles: Map<String, String> = emptyMap(),
    /** TileJSON paths → the tile URL template they announce, e.g. "/planet" → "https://host/planet/{z}/{x}/{y}.pbf". */
    private val tileSets: Map<String, String> = emptyMap(),
    private val maxZoom: Int = 14,
    /** Tile bytes for (z, first, second) as they stand in the path; null is "no such tile". */
    private val tile: (z: Int, a: Int, b: Int) -> ByteArray? = { _, _, _ -> null },
) : StubServer.Handler {

    override fun handle(request: StubServer.Request): StubServer.Response? {
        styles[request.path]?.let { return StubServer.Response(200, it) }
        tileSets[request.path]?.let { template ->
            val body = buildJsonObject {
                put("tilejson", "3.0.0")
                putJsonArray("tiles") { add(kotlinx.serialization.json.JsonPrimitive(template)) }
                put("minzoom", 0); put("maxzoom", maxZoom)
            }
            return StubServer.Response(200, body.toString())
        }
        val nums = request.path.substringBeforeLast('.').split('/').takeLast(3).map { it.toIntOrNull() ?: return null }
        val (z, a, b) = nums
        if (z > maxZoom) return null
        val bytes = tile(z, a, b) ?: return null
        val type = when (request.path.substringAfterLast('.', "")) {
            "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "pbf", "mvt" -> "application/x-protobuf"
            else -> "application/octet-stream"
        }
        return StubServer.Response(200, bytes, type)
    }
}
