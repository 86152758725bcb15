/*
 * Place search and road routing over HTTP, both wrapped in HostGate.withHost with the host name
 * and 1_100L. Each call builds a URL, runs it on the shared client with await, and throws via
 * error on a non-success status. The body is read on Dispatchers.IO, then parsed with the lenient
 * json instance into SearchResult values or a RoutedPath.
 */
package com.peldafen.sora.core.geo

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.net.HostGate
import com.peldafen.sora.core.net.HttpClientProvider
import com.peldafen.sora.core.net.await
import java.util.Locale
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Internet geocoding + routing. OpenStreetMap **Nominatim** is used for place search and
 * FOSSGIS **OSRM** for road routing; both need connectivity.
 *
 * Uses the shared HTTP client, and requests to each host are spaced through `HostGate`.
 */
class OnlineGeo(private val http: HttpClientProvider = HttpClientProvider()) {

    /**
     * ignoreUnknownKeys lets the parsers read only the fields they need and skip the rest of each
     * response.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Search places by free text, optionally biased near [near]. */
    suspend fun search(query: String, near: GeoPoint?): List<SearchResult> =
        HostGate.withHost(NOMINATIM_HOST, 1_100L) {
            val url = "https://$NOMINATIM_HOST/search".toHttpUrl().newBuilder()
                .addQueryParameter("q", query)
                .addQueryParameter("format", "jsonv2")
                .addQueryParameter("limit", "15")
                .addQueryParameter("accept-language", Locale.getDefault().toLanguageTag())
                .apply {
                    if (near != null) {
                        // d is a half-width in degrees. For near at lat 47.0, lon 8.0, the viewbox
                        // is "7.0000,48.0000,9.0000,46.0000", given as west, north, east, south.
                        // Locale.US keeps a dot as the decimal mark in any device locale.
                        val d = 1.0
                        val viewbox = String.format(
                            Locale.US, "%.4f,%.4f,%.4f,%.4f",
                            near.lon - d, near.lat + d, near.lon + d, near.lat - d,
                        )
                        addQueryParameter("viewbox", viewbox)
                    }
                }.build()
            val req = Request.Builder().url(url)
                .header("User-Agent", "Sora/0.4 (Android skydiving app; org.example.sora)")
                .build()
            // use closes the response on every path, including when error throws
            // IllegalStateException on a non-2xx code.
            http.client.newCall(req).await().use { resp ->
                if (!resp.isSuccessful) error("Search failed (HTTP ${resp.code})")
                parseNominatim(withContext(Dispatchers.IO) { resp.body?.string().orEmpty() })
            }
        }

    /** Route from [from] to [to] through optional [via] waypoints on the given OSRM profile. */
    suspend fun route(
        from: GeoPoint,
        to: GeoPoint,
        profile: RouteProfile,
        via: List<GeoPoint> = emptyList(),
    ): RoutedPath =
        HostGate.withHost(OSRM_HOST, 1_100L) {
            // Waypoint order is from, then each via point in list order, then to, so n via points
            // give n+2 coordinates.
            val coords = listOf(from) + via + to
            val coordStr = coords.joinToString(";") {
                // The coordinates go longitude first, with six decimals in Locale.US.
                // GeoPoint(47.5, 8.25) becomes "8.250000,47.500000".
                String.format(Locale.US, "%.6f,%.6f", it.lon, it.lat)
            }
            // Only the profile path changes the URL prefix; the "driving" segment is fixed. Full
            // overview with geojson geometry gives the coordinates array that parseOsrm reads.
            val url = "https://$OSRM_HOST/${profile.path}/route/v1/driving/$coordStr" +
                "?overview=full&geometries=geojson&steps=false"
            val req = Request.Builder().url(url)
                .header("User-Agent", "Sora/0.4 (Android skydiving app; org.example.sora)")
                .build()
            http.client.newCall(req).await().use { resp ->
                if (!resp.isSuccessful) error("Routing failed (HTTP ${resp.code})")
                // A null from parseOsrm, such as a non-"Ok" code or fewer than two points, becomes
                // the "No route found" exception.
                parseOsrm(withContext(Dispatchers.IO) { resp.body?.string().orEmpty() })
                    ?: error("No route found")
            }
        }

    // ---- parsing -----------------------------------------

    /** Returns an empty list when the body is not a JSON array. */
    fun parseNominatim(body: String): List<SearchResult> {
        val arr = json.parseToJsonElement(body) as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el.jsonObject
            val lat = o["lat"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: return@mapNotNull null
            val lon = o["lon"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: return@mapNotNull null
            val displayName = o["display_name"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // A blank or missing name falls back to the text before the first comma of
            // display_name. "Bern, Switzerland" gives "Bern".
            val name = o["name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                ?: displayName.substringBefore(',')
            val category = o["category"]?.jsonPrimitive?.contentOrNull
            val type = o["type"]?.jsonPrimitive?.contentOrNull
            // category "aeroway" and type "aerodrome" give "aeroway · aerodrome". The detail line
            // then joins only the non-blank parts with " — ".
            val kind = listOfNotNull(category, type).joinToString(" · ")
            val sub = listOf(kind, displayName).filter { it.isNotBlank() }.joinToString(" — ")
            SearchResult(name = name, detail = sub, point = GeoPoint(lat, lon), source = "OpenStreetMap")
        }
    }

    /** OSRM encodes geometry as lon,lat; we flip to lat,lon. Returns null when no route exists. */
    fun parseOsrm(body: String): RoutedPath? {
        val root = json.parseToJsonElement(body) as? JsonObject ?: return null
        // The status string must equal "Ok" exactly, so any other code or a missing field yields
        // null.
        if (root["code"]?.jsonPrimitive?.contentOrNull != "Ok") return null
        // Only the first route in routes is used, even if alternatives are returned.
        val route = root["routes"]?.jsonArray?.firstOrNull()?.jsonObject ?: return null
        val coords = route["geometry"]?.jsonObject?.get("coordinates")?.jsonArray ?: return null
        // Coordinate pairs without two numeric entries are dropped, and each kept pair is swapped
        // into GeoPoint(lat, lon).
        val points = coords.mapNotNull { el ->
            val pair = el.jsonArray
            val lon = pair.getOrNull(0)?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            val lat = pair.getOrNull(1)?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            GeoPoint(lat, lon)
        }
        if (points.size < 2) return null
        // A missing distance or duration becomes 0.0 instead of failing the whole route.
        val distance = route["distance"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        val duration = route["duration"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        return RoutedPath(points, distance, duration)
    }

    /**
     * The attribution strings name the data sources behind the two hosts.
     */
    companion object {
        const val NOMINATIM_HOST = "nominatim.openstreetmap.org"
        const val OSRM_HOST = "routing.openstreetmap.de"
        const val SEARCH_ATTRIBUTION = "Search © OpenStreetMap contributors (Nominatim)"
        const val ROUTING_ATTRIBUTION = "Routes © OpenStreetMap contributors, OSRM (FOSSGIS)"
    }
}
