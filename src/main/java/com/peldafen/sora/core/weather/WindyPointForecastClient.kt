/*
 * Builds a JSON request for one location and model, posts it through the HTTP provider, and passes
 * the reply to WindyPointForecastParser. The parser turns it into a winds-aloft profile for the
 * given ground elevation and exit altitude. A failed post returns null without parsing, and the
 * parser also returns null when the reply has no timestamps or usable levels.
 */
package com.peldafen.sora.core.weather

import com.peldafen.sora.core.calc.WindsAloftProfile
import com.peldafen.sora.core.net.HttpClientProvider
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Windy Point Forecast API client (https://api.windy.com/api/point-forecast/v2).
 * One POST per model, sent with the user's key.
 */
class WindyPointForecastClient(private val http: HttpClientProvider = HttpClientProvider()) {

    fun fetchProfile(
        lat: Double,
        lon: Double,
        key: String,
        model: String,
        dzElevationM: Double,
        exitAltitudeFt: Int,
    ): WindsAloftProfile? {
        val body = buildJsonObject {
            put("lat", lat)
            put("lon", lon)
            put("model", model)
            putJsonArray("parameters") {
                add(JsonPrimitive("wind"))
                add(JsonPrimitive("temp"))
                add(JsonPrimitive("gh"))
            }
            putJsonArray("levels") {
                // The levels come from the parser's own LEVELS list, so the keys it later looks
                // up, such as wind_u-950h, match what was requested.
                WindyPointForecastParser.LEVELS.forEach { add(JsonPrimitive(it)) }
            }
            put("key", key)
        }.toString()
        val payload = http.postJson(URL, body) ?: return null
        // The profile's model label gets a prefix: for example "gfs" becomes "Windy GFS".
        return WindyPointForecastParser.profile(
            body = payload,
            nowMillis = System.currentTimeMillis(),
            dzElevationM = dzElevationM,
            exitAltitudeFt = exitAltitudeFt,
            model = "Windy ${model.uppercase()}",
        )
    }

    companion object {
        const val URL = "https://api.windy.com/api/point-forecast/v2"
        /** Models the user may fetch. */
        val MODELS = listOf("gfs", "icon")
    }
}
