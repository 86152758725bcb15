package com.peldafen.sora.core.weather

import android.content.Context
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.net.ApiJson
import kotlinx.serialization.builtins.ListSerializer

/**
 * The METAR stations the app knows, read once from the `metar_stations.json` asset, and look-ups
 * among them: by ICAO code, or the nearest to a point.
 */
class NearestStationRepository(private val context: Context) {

    private val stations: List<MetarStation> by lazy {
        runCatching {
            val text = context.assets.open(ASSET).bufferedReader().use { it.readText() }
            ApiJson.instance.decodeFromString(ListSerializer(MetarStation.serializer()), text)
        }.getOrDefault(emptyList())
    }

    /** The station with this code (case-insensitive), or null. */
    fun findByIcao(icao: String): MetarStation? =
        stations.firstOrNull { it.icao.equals(icao.trim(), ignoreCase = true) }

    /** The station nearest to the point, or null when the list is empty. */
    fun findNearest(latitude: Double, longitude: Double): MetarStation? =
        stations.minByOrNull { distanceKm(latitude, longitude, it.latitude, it.longitude) }

    /** Great-circle distance in km. */
    fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        GeoMath.distanceM(lat1, lon1, lat2, lon2) / 1000.0

    companion object {
        const val ASSET = "metar_stations.json"
    }
}
