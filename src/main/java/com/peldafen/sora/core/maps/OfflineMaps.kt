package com.peldafen.sora.core.maps

import android.content.Context
import com.peldafen.sora.core.net.ApiJson
import com.peldafen.sora.core.tiles.TileMath
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineGeometryRegionDefinition
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionDefinition
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import org.maplibre.geojson.MultiPolygon
import org.maplibre.geojson.Point

class OfflineMaps(private val context: Context, private val styles: MapStyleRepository) {

    private var tagSeq = 0

    private val manager: OfflineManager by lazy {
        MapLibre.getInstance(context) // ensure initialised before the manager is used
        OfflineManager.getInstance(context)
    }

    private val _areas = MutableStateFlow<List<OfflineArea>>(emptyList())
    val areas: StateFlow<List<OfflineArea>> = _areas.asStateFlow()

    /** Live handles by id — keep strong references so progress observers aren't collected. */
    private val live = mutableMapOf<Long, OfflineRegion>()

    /** Serves frozen styles to the download engine, so offline regions are started from its URLs.
     *  Created lazily, on first use. */
    private val server by lazy { LocalStyleServer(styles.getStyleDir()) }

    /** Recreated region ids → the old region to delete once the recreation completes or is
     *  deleted; [refresh] links them again from the stored regions. */
    private val replaces = mutableMapOf<Long, OfflineRegion>()

    /**
     * A failure to set the cache size is ignored and the engine keeps its current limit.
     */
    fun configureAmbientCache() {
        manager.setMaximumAmbientCacheSize(AMBIENT_CACHE_BYTES, object : OfflineManager.FileSourceCallback {
            override fun onSuccess() {}
            override fun onError(message: String) {}
        })
    }

    fun refresh() {
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                val regions = (offlineRegions ?: emptyArray()).toList()
                regions.forEach { live[it.id] = it }
                // A recreated region keeps its predecessor's metadata, so stored regions sharing a
                // tag are one area: the newest stands for it and replaces the older ones.
                regions.groupBy { it.meta()?.tag }.forEach { (tag, same) ->
                    if (tag != null) same.sortedBy { it.id }.zipWithNext { old, new -> replaces[new.id] = old }
                }
                val shown = regions.filter { r -> replaces.values.none { it.id == r.id } }
                // Rows start with zero counts and are filled in by the status callbacks below;
                // regions whose metadata doesn't decode get no row but still get a live handle.
                _areas.value = shown.mapNotNull { r -> r.meta()?.let { OfflineArea(r.id, it, 0, 0, 0, false, false) } }
                shown.forEach { r -> r.getStatus(statusCallback(r, repairIfBroken = true)) }
            }

            override fun onError(error: String) {}
        })
    }

    /** A status callback that updates the region's area and, when [repairIfBroken] is set, resumes
     *  an incomplete region whose style is a file:// URL. */
    private fun statusCallback(r: OfflineRegion, repairIfBroken: Boolean = false) =
        object : OfflineRegion.OfflineRegionStatusCallback {
            override fun onStatus(status: OfflineRegionStatus?) {
                val s = status ?: return
                update(r, s)
                if (repairIfBroken && !s.isComplete) {
                    val url = styleUrl(r)
                    if (url != null && url.startsWith("file://")) {
                        resume(r.id)
                    }
                }
            }

            override fun onError(error: String?) {}
        }

    private fun styleUrl(r: OfflineRegion): String? = r.definition.styleURL

    /** Runs [then] with a region whose style URL is the served copy of its frozen style. A region
     *  pointing elsewhere is recreated over that URL first; without a frozen copy it gets an error. */
    private fun withServableRegion(r: OfflineRegion, then: (OfflineRegion) -> Unit) {
        val definition = r.definition
        val meta = r.meta()
        if (meta == null) {
            then(r)
            return
        }
        // Starting the local server can throw; the failure is shown on the row and nothing is
        // started.
        val expected = runCatching { server.url(styles.frozenName(meta.tag)) }.getOrElse { e ->
            markError(r.id, "Couldn't start the offline download helper: ${e.message}")
            return
        }
        // When the region already points at the served URL there is nothing to recreate.
        val styleChanged = definition.styleURL != expected
        if (!styleChanged) {
            then(r) // up to date — nothing to repair
            return
        }
        if (!styles.hasFrozen(meta.tag)) {
            markError(r.id, "This area's map style is missing — delete it and download again")
            return
        }
        // Only tile-pyramid and geometry definitions can be recreated; anything else passes through untouched.
        val recreated = when (definition) {
            is OfflineTilePyramidRegionDefinition ->
                definition.bounds?.let {
                    OfflineTilePyramidRegionDefinition(
                        expected, it, definition.minZoom, definition.maxZoom, definition.pixelRatio,
                    )
                }
            is OfflineGeometryRegionDefinition ->
                definition.geometry?.let {
                    OfflineGeometryRegionDefinition(
                        expected, it, definition.minZoom, definition.maxZoom, definition.pixelRatio,
                    )
                }
            else -> null
        }
        // Null here means the bounds or geometry were absent, or the definition is of another
        // type; the region is then used as it is.
        if (recreated == null) {
            then(r)
            return
        }
        // The old metadata bytes are reused, so the new region keeps the same tag and therefore
        // shares the same frozen style copy.
        manager.createOfflineRegion(recreated, r.metadata, object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                live[offlineRegion.id] = offlineRegion
                live.remove(r.id)
                // the old region stops downloading; the new one is started by the caller
                r.downloadState = OfflineRegion.STATE_INACTIVE
                if (definition.styleURL?.startsWith("file://") == true) {
                    // An old region on a file:// style is dropped right away.
                    r.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                        override fun onDelete() {}
                        override fun onError(error: String) {}
                    })
                } else {
                    // Until then the old region stays stored, and it is deleted from the new
                    // region's observer when that region reports complete.
                    replaces[offlineRegion.id] = r // deleted once the new region completes
                }
                // The row is kept in place and only its id is swapped, so the list order doesn't
                // change across a recreation.
                _areas.value = _areas.value.map { a ->
                    if (a.id == r.id) a.copy(id = offlineRegion.id, message = null) else a
                }
                then(offlineRegion)
            }

            override fun onError(error: String) {
                markError(r.id, error)
            }
        })
    }

    /** Deletes the stored regions that region [id] replaces, and those that they replaced. */
    private fun dropPredecessors(id: Long) {
        generateSequence(replaces.remove(id)) { replaces.remove(it.id) }.forEach {
            it.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                override fun onDelete() {}
                override fun onError(error: String) {}
            })
        }
    }

    /** Shows an error on an area's row and marks it as not downloading. */
    private fun markError(id: Long, message: String) {
        _areas.value =
            _areas.value.map { a -> if (a.id == id) a.copy(downloading = false, message = message) else a }
    }

    /** Starts downloading a region. */
    @Suppress("LongParameterList")
    fun download(
        name: String,
        north: Double,
        south: Double,
        east: Double,
        west: Double,
        minZoom: Int,
        maxZoom: Int,
        styleUri: String,
        sourcesLabel: String,
        onError: (String) -> Unit,
        /** Optional [w, s, e, n] boxes; when set the region is their multi-polygon instead of the
         *  bounding rectangle. */
        corridor: List<DoubleArray>? = null,
    ) {
        // Multiplying the clock by 100 leaves two digits for a per-instance counter, so up to 100
        // downloads started in the same millisecond still get distinct tags; at 1_000 ms with
        // tagSeq 3 the tag is "100003".
        val tag = (System.currentTimeMillis() * 100 + tagSeq++ % 100).toString()
        // Freeze the style for offline use and hand the engine the local server's URL for it.
        val frozenUri = try {
            server.url(styles.freezeForOffline(styleUri, tag))
        } catch (e: Exception) {
            onError("Couldn't prepare the download: ${e.message}")
            return
        }
        // The screen density is passed as the pixel ratio, so raster tiles are fetched for this
        // display's scale.
        val density = context.resources.displayMetrics.density
        val definition: OfflineRegionDefinition = if (!corridor.isNullOrEmpty()) {
            // Each box must hold at least four values in w, s, e, n order; a shorter array throws
            // when destructured.
            val polys = corridor.map { b ->
                val (w, s, e, n) = b
                // The ring repeats its first point to close, as GeoJSON polygons require.
                listOf(listOf(Point.fromLngLat(w, s), Point.fromLngLat(e, s), Point.fromLngLat(e, n), Point.fromLngLat(w, n), Point.fromLngLat(w, s)))
            }
            OfflineGeometryRegionDefinition(frozenUri, MultiPolygon.fromLngLats(polys), minZoom.toDouble(), maxZoom.toDouble(), density)
        } else {
            OfflineTilePyramidRegionDefinition(
                frozenUri,
                LatLngBounds.from(north, east, south, west),
                minZoom.toDouble(),
                maxZoom.toDouble(),
                density,
            )
        }
        val meta = OfflineMeta(name, sourcesLabel, tag, System.currentTimeMillis(), north, south, east, west, minZoom, maxZoom)
        val metaBytes = ApiJson.instance.encodeToString(OfflineMeta.serializer(), meta).toByteArray()

        manager.createOfflineRegion(definition, metaBytes, object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                live[offlineRegion.id] = offlineRegion
                // The row is shown as downloading before start runs, so it doesn't flicker idle
                // while the region is prepared.
                _areas.value = _areas.value + OfflineArea(offlineRegion.id, meta, 0, 0, 0, false, true)
                start(offlineRegion)
            }

            override fun onError(error: String) {
                onError.invoke(error)
            }
        })
    }

    private fun start(region: OfflineRegion) {
        // The observer must go on the handle passed to the block, which may be a freshly recreated
        // region rather than the one given.
        withServableRegion(region) { r ->
            r.setObserver(object : OfflineRegion.OfflineRegionObserver {
                override fun onStatusChanged(status: OfflineRegionStatus) {
                    update(r, status)
                    if (status.isComplete) {
                        // stop the download once the region is complete
                        r.downloadState = OfflineRegion.STATE_INACTIVE
                        // a finished recreation makes its predecessors redundant: drop them
                        dropPredecessors(r.id)
                    }
                }

                override fun onError(error: OfflineRegionError) {
                    // Missing tiles are expected at some zooms, so they leave the row's message
                    // alone.
                    if (error.reason == "REASON_NOT_FOUND") {
                        // missing tiles are not shown on the row
                        return
                    }
                    // Show the error on the area's row.
                    _areas.value = _areas.value.map { a ->
                        if (a.id == r.id) a.copy(message = friendly(error)) else a
                    }
                }

                override fun mapboxTileCountLimitExceeded(limit: Long) {}
            })
            // The observer is attached before the region is made active, so progress from the
            // first tiles reaches update.
            r.downloadState = OfflineRegion.STATE_ACTIVE
            _areas.value =
                _areas.value.map { a -> if (a.id == r.id) a.copy(downloading = true, message = null) else a }
        }
    }

    /** Human names for MapLibre's error reasons (`Reason.REASON_*`, carried by the error). */
    private fun friendly(e: OfflineRegionError): String = when (e.reason) {
        "REASON_CONNECTION" -> "Waiting for a connection…"
        "REASON_SERVER" -> "The map server is busy — retrying"
        "REASON_NOT_FOUND" -> "Some tiles don't exist at this zoom (skipped)"
        else -> "${e.reason.removePrefix("REASON_").lowercase()}: ${e.message}"
    }

    /**
     * Unknown ids are ignored.
     */
    fun resume(id: Long) {
        live[id]?.let(::start)
    }

    fun pause(id: Long) {
        live[id]?.downloadState = OfflineRegion.STATE_INACTIVE
        _areas.value = _areas.value.map { a -> if (a.id == id) a.copy(downloading = false) else a }
    }

    fun delete(id: Long) {
        val r = live[id] ?: return
        val tag = r.meta()?.tag // read before the region is deleted
        r.downloadState = OfflineRegion.STATE_INACTIVE
        r.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() {
                live.remove(id)
                // The frozen style copy is dropped only once the region is gone.
                tag?.let { styles.deleteFrozen(it) }
                // The row is removed only after a successful delete; on error it stays listed.
                _areas.value = _areas.value.filterNot { it.id == id }
                // An area still being recreated takes its stored predecessors with it.
                dropPredecessors(id)
            }

            override fun onError(error: String) {
                markError(id, error)
            }
        })
    }

    private fun update(r: OfflineRegion, s: OfflineRegionStatus) {
        val meta = r.meta() ?: return
        val updated =
            OfflineArea(
                r.id,
                meta,
                s.completedResourceCount,
                s.requiredResourceCount,
                s.completedResourceSize,
                s.isComplete,
                s.downloadState == OfflineRegion.STATE_ACTIVE && !s.isComplete,
            )
        // A region not yet listed is appended, so status arriving for a new region still produces
        // a row.
        _areas.value =
            if (_areas.value.any { it.id == r.id }) {
                _areas.value.map { a -> if (a.id == r.id) updated else a }
            } else {
                _areas.value + updated
            }
    }

    /**
     * Metadata that is missing or not valid JSON gives null, and such regions are left out of the
     * list.
     */
    private fun OfflineRegion.meta(): OfflineMeta? = runCatching {
        ApiJson.instance.decodeFromString(OfflineMeta.serializer(), String(metadata))
    }.getOrNull()

    companion object {
        /** Tile count limit for a download. */
        const val MAX_TILES = 150_000L

        /** Tile count past which a download gets a warning. */
        const val WARN_TILES = 40_000L

        /** Rough average bytes per tile for the size estimate. */
        const val VECTOR_TILE_BYTES = 25_000L
        const val RASTER_TILE_BYTES = 22_000L

        /** Maximum size of the ambient tile cache. */
        const val AMBIENT_CACHE_BYTES = 512L * 1024 * 1024 // 512 MB

        /**
         * Estimated tile count and a rough download size (bytes) for covering [north]/[south]/[east]/[west]
         * from [minZoom] to [maxZoom], summed across the area's source stack. Pass one source to estimate a
         * single source.
         */
        fun estimate(
            north: Double,
            south: Double,
            east: Double,
            west: Double,
            minZoom: Int,
            maxZoom: Int,
            sources: List<MapSource>,
        ): Pair<Long, Long> = sources.fold(0L to 0L) { (tiles, bytes), s ->
            // vector styles are counted only up to z14
            val top = minOf(
                maxZoom,
                if (s.kind == SourceKind.VECTOR_STYLE) 14 else s.maxZoom,
            )
            // A source whose top zoom is below minZoom adds nothing, e.g. a raster source ending
            // at z10 when minZoom is 12.
            if (top < minZoom) {
                tiles to bytes
            } else {
                val t = TileMath.tileCount(north, south, east, west, minZoom, top)
                // Each tile is charged a flat average, so 1,000 vector tiles add 25,000,000 bytes.
                tiles + t to bytes + t * if (s.kind == SourceKind.VECTOR_STYLE) VECTOR_TILE_BYTES else RASTER_TILE_BYTES
            }
        }
    }
}
