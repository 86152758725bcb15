/*
 * Downloads the public radar index, reads its host and past frames, and wraps them in RadarFrames;
 * any missing field or parse failure gives null.
 */
package com.peldafen.sora.core.tiles

import com.peldafen.sora.core.net.ApiJson
import com.peldafen.sora.core.net.HttpClientProvider
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Fetches RainViewer's public weather-maps index for the radar animation frames. */
class RainViewerRepository(private val http: HttpClientProvider = HttpClientProvider()) {

    /** The latest radar frames, or null if the index can't be fetched/parsed. */
    fun fetchFrames(): RadarFrames? {
        // A null response ends the call before any parsing.
        val raw = http.get("https://api.rainviewer.com/public/weather-maps.json") ?: return null
        return try {
            // A non-object top level throws here and the catch returns null.
            val index = ApiJson.instance.parseToJsonElement(raw) as JsonObject
            val host = (index["host"] as? JsonPrimitive)?.content ?: return null
            val radar = index["radar"] as? JsonObject ?: return null
            val past = radar["past"] ?: return null
            // Each past entry needs time and path, or decoding throws into the catch.
            val frames = ApiJson.instance.decodeFromJsonElement(
                ListSerializer(RainViewerFrame.serializer()),
                past,
            )
            RadarFrames(host, frames)
        } catch (_: Exception) {
            null
        }
    }
}
