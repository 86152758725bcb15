/*
 * Converts PlacePoint lists to and from JSON through ApiJson.instance, sharing one lazily built
 * list serializer.
 */
package com.peldafen.sora.core.places

import com.peldafen.sora.core.net.ApiJson
import kotlinx.serialization.builtins.ListSerializer

object PlacePointsCodec {
    private val serializer by lazy { ListSerializer(PlacePoint.serializer()) }

    fun encode(points: List<PlacePoint>): String = ApiJson.instance.encodeToString(serializer, points)

    /** Returns an empty list when the JSON cannot be decoded. */
    fun decode(json: String): List<PlacePoint> = runCatching {
        // A failed decode and an empty JSON array give the same result.
        ApiJson.instance.decodeFromString(serializer, json)
    }.getOrDefault(emptyList())
}
