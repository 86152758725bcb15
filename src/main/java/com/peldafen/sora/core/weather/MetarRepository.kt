package com.peldafen.sora.core.weather

import com.peldafen.sora.core.net.ApiJson
import com.peldafen.sora.core.net.HttpClientProvider
import kotlinx.serialization.builtins.ListSerializer

/**
 * METAR access: fetches the latest report of a station from the aviation weather data service
 * and reads the parts the conditions need from it (cloud layers and ceiling, visibility,
 * convective cloud).
 */
class MetarRepository(private val http: HttpClientProvider = HttpClientProvider()) {

    /**
     * Cloud layers of one report and the ceiling they give.
     *
     * @param layers the reported layers, lowest first.
     * @param ceilingFt base (ft above the station) of the lowest broken, overcast or obscured
     *   layer; 0 when there is none.
     */
    data class ParsedCloudLayers(val layers: List<MetarCloud>, val ceilingFt: Int) {
        companion object {
            val NONE = ParsedCloudLayers(emptyList(), 0)
        }
    }

    /** The latest METAR of [icao], or null when the station has none or the request fails. */
    fun fetchMetar(icao: String): AviationMetarResponse? {
        val raw = http.get("$URL?ids=${icao.trim().uppercase()}&format=json") ?: return null
        return runCatching {
            ApiJson.instance.decodeFromString(ListSerializer(AviationMetarResponse.serializer()), raw)
        }.getOrNull()?.firstOrNull()
    }

    /** Sorts [clouds] by base and finds the ceiling among them; null gives [ParsedCloudLayers.NONE]. */
    fun parseCloudLayers(clouds: List<MetarCloud>?): ParsedCloudLayers {
        if (clouds.isNullOrEmpty()) return ParsedCloudLayers.NONE
        val layers = clouds.sortedBy { it.base ?: Int.MAX_VALUE }
        // A ceiling is the lowest layer covering more than half the sky; "OVX"/"VV" is an
        // obscured sky, whose base is the vertical visibility.
        val ceiling = layers.firstOrNull { it.cover?.uppercase() in CEILING_COVERS && it.base != null }
            ?.base ?: 0
        return ParsedCloudLayers(layers, ceiling)
    }

    /**
     * Visibility in km from the service's statute-mile value: "10+" reads as 10 SM, fractions such
     * as "1/2" or "1 1/2" are summed. Null when the text is not a number.
     */
    fun parseVisibilityKm(visib: String): Double? {
        val parts = visib.trim().removeSuffix("+").removeSuffix("SM").trim().split(' ').filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        var miles = 0.0
        for (p in parts) {
            miles += if ('/' in p) {
                val num = p.substringBefore('/').toDoubleOrNull() ?: return null
                val den = p.substringAfter('/').toDoubleOrNull()?.takeIf { it != 0.0 } ?: return null
                num / den
            } else {
                p.toDoubleOrNull() ?: return null
            }
        }
        return miles * KM_PER_STATUTE_MILE
    }

    companion object {
        const val URL = "https://aviationweather.gov/api/data/metar"
        private const val KM_PER_STATUTE_MILE = 1.609344
        private val CEILING_COVERS = setOf("BKN", "OVC", "OVX", "VV")

        /** A cloud group with a cumulonimbus or towering-cumulus suffix, e.g. "SCT030CB". */
        private val CONVECTIVE_GROUP = Regex("""^(FEW|SCT|BKN|OVC|VV)(\d{3}|///)(CB|TCU)$""")

        /**
         * Whether the report body (before "RMK") names cumulonimbus or towering cumulus in a cloud
         * group. Remarks are left out: they also mention distant cells that are not over the field.
         */
        fun reportsConvectiveCloud(rawOb: String?): Boolean {
            if (rawOb.isNullOrBlank()) return false
            val body = rawOb.uppercase().substringBefore(" RMK")
            return body.split(' ').any { CONVECTIVE_GROUP.matches(it.trim()) }
        }
    }
}
