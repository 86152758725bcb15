package com.peldafen.sora.core.weather

import com.peldafen.sora.core.calc.UpperWindsCalculator
import com.peldafen.sora.core.calc.WindLevelSample
import com.peldafen.sora.core.calc.WindVector
import com.peldafen.sora.core.calc.WindsAloftProfile
import com.peldafen.sora.core.net.ApiJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlin.math.abs

/**
 * Parses a Windy Point Forecast v2 response. The request
 * (see [WindyPointForecastClient]) asks for wind (m/s), temp (K) and gh (geopotential
 * height, m) at a fixed pressure-level set; keys arrive as e.g. `wind_u-950h`.
 * MSL heights convert to AGL via the DZ elevation so results feed the
 * [UpperWindsCalculator] pipeline.
 */
object WindyPointForecastParser {
    /** Surface plus pressure levels (hPa) the request asks for. */
    val LEVELS = listOf(
        "surface", "1000h", "950h", "925h", "900h", "850h",
        "800h", "700h", "600h", "500h", "400h", "300h", "200h",
    )

    /**
     * Knots per m/s: 3600 / 1852 ≈ 1.94385, so 10 m/s becomes about 19.4 kt.
     */
    private const val MPS_TO_KT = 1.9438461717893492

    fun samples(body: String, nowMillis: Long, dzElevationM: Double): Pair<Long, List<WindLevelSample>>? {
        return try {
            // jsonObject throws when the root is not an object; the catch below turns that into
            // null.
            val root = ApiJson.instance.parseToJsonElement(body).jsonObject
            val ts = (root["ts"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.longOrNull } ?: emptyList()
            if (ts.isEmpty()) return null
            // Timestamps are compared with nowMillis, so ts is read as epoch milliseconds; on a
            // tie minBy keeps the earlier index.
            val idx = ts.indices.minBy { abs(ts[it] - nowMillis) }
            val samples = LEVELS.mapNotNull { level ->
                val u = root.sampleValue(idx, "wind_u-$level") ?: return@mapNotNull null
                val v = root.sampleValue(idx, "wind_v-$level") ?: return@mapNotNull null
                val tempK = root.sampleValue(idx, "temp-$level")
                // Values above 150 are taken as Kelvin, e.g. 288.15 becomes 15.0 °C; lower values
                // are kept as Celsius.
                val tempC = tempK?.let { if (it > 150) it - 273.15 else it }
                // Surface samples sit at 10 m AGL by definition of the wind level; pressure
                // levels derive AGL from their geopotential height.
                val (agl, msl) = if (level == "surface") {
                    10.0 to dzElevationM + 10.0
                } else {
                    // Without a geopotential height the level cannot be placed, so it is skipped.
                    val h = root.sampleValue(idx, "gh-$level") ?: return@mapNotNull null
                    (h - dzElevationM) to h
                }
                // Pressure levels at or below 200 m AGL, including ones underground, are dropped,
                // so only the surface sample covers the lowest layer.
                if (level != "surface" && agl <= 200) return@mapNotNull null
                WindLevelSample(
                    agl,
                    msl,
                    WindVector(u * MPS_TO_KT, v * MPS_TO_KT),
                    tempC,
                    "windy-$level",
                )
            }.sortedBy { it.heightAglM }
            ts[idx] to samples
        } catch (e: Exception) {
            null
        }
    }

    fun profile(body: String, nowMillis: Long, dzElevationM: Double, exitAltitudeFt: Int, model: String): WindsAloftProfile? {
        val (validMs, samples) = samples(body, nowMillis, dzElevationM) ?: return null
        // A time match with no usable levels yields no profile.
        if (samples.isEmpty()) return null
        return UpperWindsCalculator.profileFromSamples(
            samples,
            dzElevationM,
            exitAltitudeFt,
            model,
            validMs / 1000,
        )
    }

    /** Numeric value at [index] of the array under [key], or null when absent or not numeric. */
    private fun JsonObject.sampleValue(index: Int, key: String): Double? {
        val arr = this[key] as? JsonArray ?: return null
        val raw = arr.getOrNull(index) ?: return null
        if (raw is JsonNull) return null
        return (raw as? JsonPrimitive)?.doubleOrNull
    }

    private fun JsonObject.keysWithPrefix(prefix: String): List<String> =
        keys.filter { it.startsWith(prefix) }
}
