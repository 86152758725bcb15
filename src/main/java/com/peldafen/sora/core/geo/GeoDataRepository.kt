package com.peldafen.sora.core.geo

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.HazardShape
import com.peldafen.sora.core.calc.TerrainGrid
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.data.AreaKind
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.OsmHazardEntity
import com.peldafen.sora.core.data.PointsCodec
import com.peldafen.sora.core.data.TerrainGridEntity
import com.peldafen.sora.core.data.points
import com.peldafen.sora.core.net.ApiJson
import com.peldafen.sora.core.net.HttpClientProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The network half of the map & hazard layer.
 *
 * Fetches OSM hazards and terrain elevations around a drop zone and caches them in Room together
 * with their fetch time, so the map keeps working from the cache when offline.
 */
class GeoDataRepository(
    private val db: AppDatabase,
    private val http: HttpClientProvider = HttpClientProvider(),
) {
    private val dao get() = db.hazardDao()

    /** Reactive "what do we know about the hazards at this DZ" for the map screen. */
    fun observeHazards(dzId: Long): Flow<List<OsmHazardEntity>> = dao.observeHazards(dzId)

    /** The cached hazard shapes as the hazard engine consumes them — OSM hazards plus the
        user-drawn HAZARD areas from the landing-area editor. */
    suspend fun hazardShapes(dzId: Long): List<HazardShape> {
        val osm = dao.hazards(dzId).map {
            HazardShape(it.name, it.hazardKind.label, PointsCodec.decode(it.pointsJson), it.closed)
        }
        // User-drawn hazard areas are always treated as closed polygons.
        val userNoGo = db.landingAreaDao().forDz(dzId)
            .filter { it.areaKind == AreaKind.HAZARD }
            .map { HazardShape(it.name, "Hazard", it.points, closed = true) }
        return osm + userNoGo
    }

    /** The cached terrain grid, or null if terrain has never been fetched or cannot be decoded. */
    suspend fun terrainGrid(dzId: Long): TerrainGrid? =
        dao.terrain(dzId)?.let { runCatching { ApiJson.instance.decodeFromString(TerrainGrid.serializer(), it.json) }.getOrNull() }

    /**
     * Refreshes the hazard and terrain layers when their cached copy is missing or older than 30 days.
     *
     * Failed refreshes are not reported; the previously cached data stays in place.
     */
    suspend fun ensureFresh(dz: DropZoneEntity) {
        val staleBefore = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)
        // A DZ never fetched has no timestamp and counts as 0, so it is always stale.
        if ((dao.hazardsFetchedAt(dz.id) ?: 0L) < staleBefore) {
            // The result is ignored; terrain is still checked even if this refresh fails.
            refreshHazards(dz)
        }
        val cachedTerrain = dao.terrain(dz.id)
        if (cachedTerrain == null || cachedTerrain.fetchedAt < staleBefore) {
            refreshTerrain(dz)
        }
    }

    /** Fetches OSM hazards around the DZ and replaces this DZ's cache. Failure keeps the old cache. */
    suspend fun refreshHazards(dz: DropZoneEntity, radiusM: Int = DEFAULT_RADIUS_M): Boolean =
        withContext(Dispatchers.IO) {
            // Endpoints are tried in order and the first non-null body wins; if all fail, nothing
            // is written.
            val body = OVERPASS_ENDPOINTS.firstNotNullOfOrNull { endpoint ->
                http.postForm(endpoint, mapOf("data" to query(dz.latitude, dz.longitude, radiusM)))
            } ?: return@withContext false
            val hazards = OverpassParser.parse(body) ?: return@withContext false
            val now = System.currentTimeMillis()
            // An empty result is stored as a single placeholder row, so the fetch is still recorded.
            val rows = hazards.map {
                OsmHazardEntity(dzId = dz.id, kind = it.kind.name, name = it.name, closed = it.closed,
                    pointsJson = PointsCodec.encode(it.points), fetchedAt = now)
            }.ifEmpty {
                // The placeholder carries no geometry ("[]"), so it only records the fetch time;
                // it still needs a kind name like a real row.
                listOf(OsmHazardEntity(
                    dzId = dz.id, kind = "POWER_LINE", name = "(none mapped)",
                    closed = false, pointsJson = "[]", fetchedAt = now,
                ))
            }
            // Old rows are replaced only after a successful parse, so a failed fetch never clears
            // the cache.
            dao.replaceHazards(dz.id, rows)
            true
        }

    /**
     * Fetches elevations for the terrain grid around the DZ from Open-Meteo and caches the grid.
     * Returns false if any batch fails or comes back with the wrong number of values.
     */
    suspend fun refreshTerrain(dz: DropZoneEntity): Boolean = withContext(Dispatchers.IO) {
        val (skeleton, coords) = TerrainGrid.layout(GeoPoint(dz.latitude, dz.longitude))
        // Elevations are requested in batches of ELEVATION_BATCH points per call.
        val elevations = ArrayList<Double>()
        // For example, 250 points become three calls of 100, 100 and 50, appended in coords order.
        for (batch in coords.chunked(ELEVATION_BATCH)) {
            // Locale.US keeps the decimal point a dot; a locale using commas would break the
            // comma-separated list.
            val lats = batch.joinToString(",") { "%.5f".format(Locale.US, it.lat) }
            val lons = batch.joinToString(",") { "%.5f".format(Locale.US, it.lon) }
            val body = http.get("https://api.open-meteo.com/v1/elevation?latitude=$lats&longitude=$lons") ?: return@withContext false
            // A missing "elevation" array fails the cast and fails the refresh, while a
            // non-numeric entry becomes 0.0 so positions stay aligned.
            val batchElevations = runCatching {
                (ApiJson.instance.parseToJsonElement(body).jsonObject["elevation"] as JsonArray)
                    .map { it.jsonPrimitive.doubleOrNull ?: 0.0 }
            }.getOrNull() ?: return@withContext false
            // A batch coming back the wrong size would shift every later elevation in the
            // concatenated list out of place.
            if (batchElevations.size != batch.size) return@withContext false
            elevations += batchElevations
        }
        // Reached only when every batch succeeded, so a partial grid is never cached and the old
        // grid stays.
        dao.upsertTerrain(
            TerrainGridEntity(
                dzId = dz.id,
                fetchedAt = System.currentTimeMillis(),
                json = ApiJson.instance.encodeToString(TerrainGrid.serializer(), skeleton.copy(elevations = elevations)),
            ),
        )
        true
    }

    companion object {
        /** Points per Open-Meteo elevation request. */
        private const val ELEVATION_BATCH = 100

        // Tried in order until one of them answers.
        val OVERPASS_ENDPOINTS = listOf(
            "https://overpass-api.de/api/interpreter",
            "https://lz4.overpass-api.de/api/interpreter",
            "https://z.overpass-api.de/api/interpreter",
        )
        private const val DEFAULT_RADIUS_M = 5000

        /** Builds the Overpass QL query for power lines and water around one DZ. */
        fun query(lat: Double, lon: Double, radiusM: Int): String {
            // Locale.US keeps coordinates dot-separated inside the Overpass query.
            val around = "(around:%d,%.5f,%.5f)".format(Locale.US, radiusM, lat, lon)
            // "out geom" returns each way's coordinates inline, so no separate node lookup is
            // needed.
            return "[out:json][timeout:25];(" +
                "way[\"power\"=\"line\"]$around;way[\"power\"=\"minor_line\"]$around;" +
                "way[\"natural\"=\"water\"]$around;way[\"waterway\"=\"river\"]$around;way[\"waterway\"=\"canal\"]$around;" +
                ");out geom;"
        }
    }
}
