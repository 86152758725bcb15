package com.peldafen.sora.core.data

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.net.ApiJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/** Minimal JSON (de)serialisation for polygon vertices stored inside a Room row. */
object PointsCodec {
    // Built once, lazily, and reused for every encode/decode.
    private val serializer: KSerializer<List<GeoPoint>> by lazy {
        ListSerializer(GeoPoint.serializer())
    }

    fun encode(points: List<GeoPoint>): String = ApiJson.instance.encodeToString(serializer, points)

    /**
     * Malformed or incompatible JSON decodes to an empty list, so a bad row yields a polygon with
     * no vertices rather than a crash.
     */
    fun decode(json: String): List<GeoPoint> = runCatching {
        ApiJson.instance.decodeFromString(serializer, json)
    }.getOrDefault(emptyList())
}
