/*
 * Backs the map screen by turning the container's repository and settings flows into StateFlows
 * that stay shared for five seconds after the last collector leaves. UI actions launch coroutines
 * on viewModelScope under CrashGuard.handler, and most of them only rewrite Settings through
 * c.settings.update. The style flow then rebuilds the map from those settings, so the setters
 * never touch the map directly. Offline downloads go through the two AppContainer extensions at
 * the end. Each builds a style that keeps only sources allowed offline and hands that style's uri
 * to offlineMaps. Search, contour and slope requests each keep one Job and cancel it, so only the
 * newest request writes its result.
 */
package com.peldafen.sora.ui.map

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.AreaKind
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.LandingAreaEntity
import com.peldafen.sora.core.data.OsmHazardEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.core.data.WeatherCacheEntity
import com.peldafen.sora.core.geo.OnlineGeo
import com.peldafen.sora.core.geo.RouteProfile
import com.peldafen.sora.core.geo.RoutedPath
import com.peldafen.sora.core.geo.SearchResult
import com.peldafen.sora.core.maps.BuiltStyle
import com.peldafen.sora.core.maps.LayerLook
import com.peldafen.sora.core.maps.MapCatalog
import com.peldafen.sora.core.maps.MapLayerConfig
import com.peldafen.sora.core.maps.MapSource
import com.peldafen.sora.core.maps.OfflineArea
import com.peldafen.sora.core.maps.OverlaySetting
import com.peldafen.sora.core.maps.RouteMapArea
import com.peldafen.sora.core.maps.SourceKind
import com.peldafen.sora.core.places.RecorderState
import com.peldafen.sora.core.places.WorkspaceEntity
import com.peldafen.sora.core.sensors.PositionData
import com.peldafen.sora.core.tiles.RadarFrames
import com.peldafen.sora.core.tiles.RainViewerRepository
import com.peldafen.sora.core.weather.DzConditions
import com.peldafen.sora.ui.mapcore.CameraInfo
import com.peldafen.sora.util.CrashGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.serialization.json.Json
import kotlin.jvm.internal.Ref

/**
 * Map screen state: active drop zone, map layers, offline areas, terrain overlays and workspaces.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MapViewModel(internal val c: AppContainer) : ViewModel() {

    /**
     * Null until the repository first emits, and also while no drop zone is active. The
     * five-second WhileSubscribed grace keeps the upstream alive across a short gap with no
     * collectors, so it is not restarted straight away.
     */
    val activeDz: StateFlow<DropZoneEntity?> = c.dropZones.observeActive()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Landing areas of the active drop zone, re-fetched whenever it changes. */
    val areas: StateFlow<List<LandingAreaEntity>> = c.dropZones.observeActive().transformLatest { d ->
        emitDropZoneAreas(this, d)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Conditions for the active drop zone combined with the settings, computed on Default. */
    val conditions: StateFlow<DzConditions?> = run {
        // transformLatest drops the previous drop zone's weather stream when the active one changes.
        val ground = c.dropZones.observeActive().transformLatest { d -> emitWeatherConditions(this, d) }
        // Recomputes whenever either the cached weather or the settings change. flowOn moves
        // ConditionsBuilder off the main thread. A null drop zone or no cached weather gives null.
        combine(ground, c.settings.settings) { g, s ->
            ConditionsBuilder.build(g, s)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    }

    /** Pattern, spot and exit wind drawn for the active drop zone; null while it has no conditions. */
    val dzPlan: StateFlow<DzPlan?> = combine(conditions, c.settings.settings) { cond, s -> cond?.let { DzPlan.of(it, s) } }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Pairs every cached weather row of [dz] with it; null rows too, so a DZ without weather gives no conditions. */
    internal fun conditionsFlow(source: Flow<WeatherCacheEntity?>, dz: DropZoneEntity): Flow<Pair<DropZoneEntity, WeatherCacheEntity?>> =
        DzConditionsFlow(source, dz)

    /** Recorded fixes of the most recently logged jump. */
    val lastTrack: StateFlow<List<TrackPointEntity>> = c.jumps.observeLogged()
        .transformLatest { logged -> emitJumpTrack(logged, this@MapViewModel) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** OpenStreetMap hazards around the active drop zone. */
    val hazards: StateFlow<List<OsmHazardEntity>> = c.dropZones.observeActive()
        .transformLatest { d -> emitDropZoneHazards(d, this@MapViewModel) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ---- Map layer config (stored in Settings) ----

    /** Only rebuild the style document when a map-relevant setting actually changes. */
    val style: StateFlow<BuiltStyle?> = MapConfigFlow(c.settings.settings)
        .distinctUntilChanged()
        .mapLatest { (cfg, customs) -> c.mapStyles.build(cfg, customs) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Each of these setters changes one field inside a single update lambda, so it works on the
     * same snapshot it writes back. None of them checks the id or value it is given.
     */
    fun setBase(id: String) = viewModelScope.launch(CrashGuard.handler) { c.settings.update { s -> s.copy(mapConfig = s.mapConfig.copy(baseId = id)) } }
    fun setBaseLook(look: LayerLook) = viewModelScope.launch(CrashGuard.handler) { c.settings.update { s -> s.copy(mapConfig = s.mapConfig.copy(baseLook = look)) } }
    /**
     * A null exaggeration keeps the stored value, so switching hillshade off and on again without
     * a value does not reset it.
     */
    fun setHillshade(on: Boolean, exaggeration: Float? = null) = viewModelScope.launch(CrashGuard.handler) { c.settings.update { s -> s.copy(mapConfig = s.mapConfig.copy(hillshade = on, hillshadeExaggeration = exaggeration ?: s.mapConfig.hillshadeExaggeration)) } }

    /**
     * Adds the overlay if it is absent and removes it if it is present. For example, toggling "b"
     * on [a] gives [a, b at opacity 0.75], and toggling "a" on that list gives [b]. "ofm-overlay"
     * is the one id that starts fully opaque.
     */
    fun toggleOverlay(id: String) = viewModelScope.launch(CrashGuard.handler) {
        c.settings.update { s ->
            val c0 = s.mapConfig
            val cur = c0.overlays
            // filterNot removes every entry with this id, so duplicate entries are cleared
            // together.
            val next = if (cur.any { it.sourceId == id }) cur.filterNot { it.sourceId == id }
                       else cur + OverlaySetting(id, LayerLook(opacity = if (id == "ofm-overlay") 1f else 0.75f))
            s.copy(mapConfig = c0.copy(overlays = next))
        }
    }

    /**
     * Only replaces the look of overlays that are already in the list. An id that is not present
     * leaves the list unchanged and adds nothing.
     */
    fun setOverlayLook(id: String, look: LayerLook) = viewModelScope.launch(CrashGuard.handler) {
        c.settings.update { s -> s.copy(mapConfig = s.mapConfig.copy(overlays = s.mapConfig.overlays.map {
            if (it.sourceId == id) it.copy(look = look) else it
        })) }
    }

    /**
     * The mode string is stored exactly as given.
     */
    fun setOrientation(mode: String) = viewModelScope.launch(CrashGuard.handler) { c.settings.update { s -> s.copy(mapOrientation = mode) } }
    fun setShowGrid(on: Boolean) = viewModelScope.launch(CrashGuard.handler) { c.settings.update { s -> s.copy(showGrid = on) } }

    /**
     * The count is read inside the update lambda, so the id and the fallback name come from the
     * same snapshot that gets the new source appended.
     */
    fun addCustomSource(name: String, template: String, maxZoom: Int, overlay: Boolean, offlineAllowed: Boolean) {
        viewModelScope.launch(CrashGuard.handler) {
            c.settings.update { s ->
                val existing = s.customSources.size
                // With two existing custom sources and a blank name, this gives the name "Custom
                // 3", the id "custom-<millis>-2" and the attribution "Custom 3 (user-defined)".
                // The URL template is trimmed before it is stored.
                val src = MapSource(
                    id = "custom-${System.currentTimeMillis()}-$existing",
                    name = name.ifBlank { "Custom ${existing + 1}" },
                    url = template.trim(),
                    attribution = "${name.ifBlank { "Custom ${existing + 1}" }} (user-defined)",
                    maxZoom = maxZoom,
                    overlay = overlay,
                    kind = SourceKind.RASTER,
                    offlineAllowed = offlineAllowed,
                    custom = true,
                )
                s.copy(customSources = s.customSources + src)
            }
        }
    }

    /** Import a local .mbtiles offline pack. */
    fun importMbtiles(uri: Uri, displayName: String, overlay: Boolean, onDone: (String) -> Unit) {
        // importMbtilesResult runs on IO and returns a Result. The settings update and onDone then
        // run back on viewModelScope's dispatcher. The caller only hears of a failure through the
        // onDone message.
        viewModelScope.launch(CrashGuard.handler) {
            withContext(Dispatchers.IO) {
                importMbtilesResult(uri, displayName, overlay)
            }.onSuccess { src ->
                c.settings.update { s -> s.copy(customSources = s.customSources + src) }
                onDone("Added ${src.name}")
            }.onFailure { onDone("Couldn't import: ${it.message}") }
        }
    }

    /**
     * Removal is done in one settings update, so the source list, the base id and the overlays
     * change together.
     */
    fun removeCustomSource(src: MapSource) {
        viewModelScope.launch(CrashGuard.handler) {
            c.settings.update { s ->
                val remaining = s.customSources.filterNot { it.id == src.id }
                // If the removed source was the current base, the base falls back to "ofm-liberty"
                // so the config still names a catalog base.
                val base = if (s.mapConfig.baseId == src.id) "ofm-liberty" else s.mapConfig.baseId
                val overlays = s.mapConfig.overlays.filterNot { it.sourceId == src.id }
                s.copy(customSources = remaining, mapConfig = s.mapConfig.copy(baseId = base, overlays = overlays))
            }
            // Only MBTILES sources have a local file to delete. The delete runs after the settings
            // no longer refer to the source.
            if (src.kind == SourceKind.MBTILES) withContext(Dispatchers.IO) {
                deleteCustomSourceFile(src)
            }
        }
    }

    // ---- Offline areas ----
    val offlineAreas: StateFlow<List<OfflineArea>> = c.offlineMaps.areas
    /**
     * Holds either the message returned when a download starts or a later "Download failed"
     * message from the error callback.
     */
    val offlineMessage = MutableStateFlow<String?>(null)

    /**
     * runCatching turns a failing refresh into a failed Result instead of throwing. It is also
     * called from init.
     */
    fun refreshOffline() = runCatching { c.offlineMaps.refresh() }

    /**
     * Sources a map area can download offline: the active base + its overlays, plus the hillshade
     * source if terrain shading is on.
     */
    fun downloadableSources(s: Settings): List<MapSource> {
        // Builds the list of sources an area download would include.
        val cfg = s.mapConfig
        val out = mutableListOf<MapSource>()
        // A catalog lookup that finds nothing, or a source that may not be saved offline, is
        // skipped.
        fun add(src: MapSource?) { if (src != null && src.offlineAllowed) out.add(src) }
        add(MapCatalog.find(cfg.baseId, s.customSources))
        // Example: with an allowed base, two overlays of which one is allowed, and hillshade on,
        // the result is [base, the allowed overlay, aws-terrarium].
        cfg.overlays.mapNotNull { MapCatalog.find(it.sourceId, s.customSources) }.filter { it.offlineAllowed }.forEach(::add)
        // The terrain source is appended directly rather than through add.
        if (cfg.hillshade) MapCatalog.find("aws-terrarium", s.customSources)?.let { out.add(it) }
        return out
    }

    fun downloadArea(name: String, north: Double, south: Double, east: Double, west: Double, minZoom: Int, maxZoom: Int) {
        viewModelScope.launch(CrashGuard.handler) {
            // The returned note, or the "Downloading" text, is shown first. The onError callback
            // can overwrite it later when the download fails.
            offlineMessage.value = c.downloadMapArea(name, north, south, east, west, minZoom, maxZoom) { msg ->
                offlineMessage.value = "Download failed: $msg"
            }
            // Starts the terrain-tile download as a child job after downloadMapArea has returned.
            launch { ElevationPrefetcher(this@MapViewModel, north, south, east, west).execute() }
        }
    }
    /**
     * These three call offlineMaps directly on the caller's thread, without launching a coroutine.
     */
    fun deleteOfflineArea(id: Long) { c.offlineMaps.delete(id) }
    fun pauseOfflineArea(id: Long) { c.offlineMaps.pause(id) }
    fun resumeOfflineArea(id: Long) { c.offlineMaps.resume(id) }

    // ---- OpenStreetMap hazards ----
    val hazardsLoading = MutableStateFlow(false)
    val hazardsMessage = MutableStateFlow<String?>(null)

    /**
     * Does nothing when no drop zone is active.
     */
    fun refreshHazards() {
        viewModelScope.launch(CrashGuard.handler) {
            val dz = c.dropZones.active() ?: return@launch
            // The loading flag covers both the hazard refresh and the terrain refresh, but the
            // message reports only the hazard result.
            hazardsLoading.value = true
            val ok = c.geo.refreshHazards(dz)
            c.geo.refreshTerrain(dz)
            hazardsLoading.value = false
            hazardsMessage.value = if (ok) "Hazards updated from OpenStreetMap"
            else "Couldn't reach OpenStreetMap \u2014 try again later"
        }
    }

    // ---- Radar (Rain Viewer) ----
    val radar = MutableStateFlow<RadarFrames?>(null)
    val radarError = MutableStateFlow<String?>(null)
    internal val rainViewer = RainViewerRepository()

    fun loadRadar() {
        viewModelScope.launch(CrashGuard.handler) {
            // The old error is cleared before the fetch, so a failed retry shows the error again.
            radarError.value = null
            val f = withContext(Dispatchers.IO) { loadRadarFrames() }
            // A null result or one with no frames sets the error and leaves the previous radar
            // frames in place.
            if (f != null && f.frames.isNotEmpty()) radar.value = f
            else radarError.value = "Radar unavailable right now"
        }
    }

    // ---- Drop zone, target and landing areas ----
    fun createDz(name: String, point: GeoPoint) {
        viewModelScope.launch(CrashGuard.handler) { c.dropZones.create(name, point) }
    }

    /**
     * Only the drop zone's coordinates move. Its target is not changed.
     */
    fun moveDz(point: GeoPoint) {
        viewModelScope.launch(CrashGuard.handler) {
            val dz = c.dropZones.active() ?: return@launch
            val moved = dz.copy(latitude = point.lat, longitude = point.lon)
            c.dropZones.update(moved)
            // Elevation is refreshed for the moved copy, not for the entity read before the
            // update.
            c.dropZones.refreshElevation(moved)
        }
    }

    fun setTarget(point: GeoPoint) {
        viewModelScope.launch(CrashGuard.handler) {
            val dz = c.dropZones.active() ?: return@launch
            c.dropZones.update(dz.copy(targetLat = point.lat, targetLon = point.lon))
        }
    }

    /**
     * A blank name falls back to the area kind's label.
     */
    fun saveArea(name: String, kind: AreaKind, points: List<GeoPoint>) {
        viewModelScope.launch(CrashGuard.handler) {
            val dz = c.dropZones.active() ?: return@launch
            c.dropZones.addArea(dz.id, name.ifBlank { kind.label }, kind, points)
        }
    }

    fun deleteArea(area: LandingAreaEntity) {
        viewModelScope.launch(CrashGuard.handler) { c.dropZones.deleteArea(area) }
    }

    // ---- Live position, restarted whenever location permission is granted ----
    private val locationRequest = MutableStateFlow(0)

    /**
     * Counter 0 means permission has not been granted, so the flow emits null. Each new counter
     * value makes flatMapLatest cancel the old position stream and start a new one, filtered by
     * PositionFilterFlow.
     */
    val position: StateFlow<PositionData?> = locationRequest
        .flatMapLatest { if (it == 0) flowOf(null) else PositionFilterFlow(flow { emitPositions(it, this@MapViewModel) }) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // ---- Recorder, search, terrain diagnostics and workspaces ----
    val recorder: StateFlow<RecorderState> = c.recorder.state
    val searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    val searching = MutableStateFlow(false)
    val searchMessage = MutableStateFlow<String?>(null)
    val contours = MutableStateFlow<String?>(null) // on-map terrain diagnostic
    val terrainMessage = MutableStateFlow<String?>(null)
    val slope = MutableStateFlow<String?>(null)    // slope diagnostic
    val workspaces: StateFlow<List<WorkspaceEntity>> = c.places.observeWorkspaces()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Unknown keys in stored workspace JSON are skipped instead of failing the decode.
     * encodeDefaults writes every field, even when it equals its default.
     */
    private val wsJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    init {
        // Refresh the cached geo data for the active drop zone.
        viewModelScope.launch(CrashGuard.handler) {
            // Failures from ensureFresh are caught here, so a failed geo refresh does not stop the
            // view model from starting.
            c.dropZones.active()?.let { runCatching { c.geo.ensureFresh(it) } }
        }
        refreshOffline()
    }

    /**
     * A StateFlow ignores a write of the value it already holds, so the counter is incremented.
     * Every grant then gives a new value and restarts the position flow.
     */
    fun onLocationPermission() { locationRequest.value = locationRequest.value + 1 }

    /**
     * Reads c.onlineGeo on each access.
     */
    internal val onlineGeo: OnlineGeo get() = c.onlineGeo

    /**
     * Coordinates and the user's places match at once; with [online] the geocoder is asked too
     * (see the [search] extension).
     */
    fun search(query: String, near: GeoPoint?, online: Boolean) {
        // Because the arguments are in a different order (query, online, near), the call below
        // resolves to the search extension and not to this member.
        val q = query.trim()
        // Cancelling the previous job means a slow earlier search cannot overwrite the results of
        // a newer one.
        searchJob?.cancel()
        searchJob = viewModelScope.launch(CrashGuard.handler) { search(q, online, near) }
    }

    private var searchJob: Job? = null

    /** Road/trail route between two points, or null when routing fails. */
    suspend fun route(from: GeoPoint, to: GeoPoint, profile: RouteProfile): RoutedPath? =
        runCatching { onlineGeo.route(from, to, profile) }.getOrNull()

    // ---- Topographic contours -------------------------------------------
    // Contour lines for the visible bbox; debounced and only from zoom 11.5 up.
    private var contourJob: Job? = null

    /**
     * The previous request is cancelled first, so a burst of camera changes leaves at most one
     * pending computation.
     */
    fun refreshContours(cam: CameraInfo?, s: Settings) {
        contourJob?.cancel()
        // Contours are cleared straight away when they are off, when there is no camera, or below
        // zoom 11.5. For example, zoom 11.4 gives null.
        if (!s.showContours || cam == null || cam.zoom < 11.5) { contours.value = null; return }
        contourJob = viewModelScope.launch(CrashGuard.handler) {
            delay(250) // debounce pinch/pan bursts
            contours.value = runCatching {
                // Contour labels are converted from metres to the user's altitude units. Any
                // failure leaves contours null.
                c.elevation.contours(cam.north, cam.south, cam.east, cam.west,
                    s.contourIntervalM) { m -> Units.altitudeFromMeters(m, s.units) }
            }.getOrNull()
        }
    }

    fun setContours(on: Boolean) = viewModelScope.launch(CrashGuard.handler) {
        c.settings.update { it.copy(showContours = on) }
    }

    // ---- Slope ----------------------------------------------------------
    private var slopeJob: Job? = null

    /**
     * Works the same way as refreshContours, with a 300 ms debounce and no unit conversion.
     */
    fun refreshSlope(cam: CameraInfo?, s: Settings) {
        slopeJob?.cancel()
        if (!s.showSlope || cam == null || cam.zoom < 11.5) { slope.value = null; return }
        slopeJob = viewModelScope.launch(CrashGuard.handler) {
            delay(300)
            slope.value = runCatching {
                c.elevation.slope(cam.north, cam.south, cam.east, cam.west)
            }.getOrNull()
        }
    }

    fun setSlope(on: Boolean) = viewModelScope.launch(CrashGuard.handler) {
        c.settings.update { it.copy(showSlope = on) }
    }

    /**
     * The interval is in metres. refreshContours reads it from the Settings it is given.
     */
    fun setContourInterval(m: Int) = viewModelScope.launch(CrashGuard.handler) {
        c.settings.update { it.copy(contourIntervalM = m) }
    }

    // ---- Imported terrain files (.hgt) -------------------------------
    fun importedHgt(): List<String> = c.elevation.importedHgt().map { it.name }

    fun importHgt(uris: List<Uri>) {
        viewModelScope.launch(CrashGuard.handler) {
            // HgtImporter fills the skipped list and the IntRef count on IO. Both are read only
            // after withContext has returned.
            val skipped = ArrayList<String>()
            val ok = Ref.IntRef()
            withContext(Dispatchers.IO) { HgtImporter(uris, skipped, this@MapViewModel, ok).execute() }
            val n = ok.element
            // For example, this gives "Imported 1 terrain file" or "Imported 2 terrain files ·
            // skipped a.hgt, b.hgt". Files are listed by their display name.
            terrainMessage.value = "Imported $n terrain file" + (if (n == 1) "" else "s") +
                if (skipped.isNotEmpty()) " · skipped ${skipped.joinToString()}" else ""
        }
    }

    /** Cache offline terrain for the visible area. */
    fun prefetchTerrain(cam: CameraInfo?) {
        // Does nothing without a camera.
        val c2 = cam ?: return
        viewModelScope.launch(CrashGuard.handler) {
            terrainMessage.value = "Downloading terrain…"
            // A failure counts as zero tiles, so it gives the same "Zoom in further" message as an
            // empty prefetch.
            val n = runCatching {
                c.elevation.prefetch(c2.north, c2.south, c2.east, c2.west)
            }.getOrDefault(0)
            terrainMessage.value = if (n == 0) "Zoom in further (or check the connection) to download terrain"
            else "Terrain for this view is available offline ($n tiles)"
        }
    }

    fun saveWorkspace(name: String, cam: CameraInfo?) {
        viewModelScope.launch(CrashGuard.handler) {
            // Takes a snapshot of the current settings and of every folder's visibility, keyed by
            // the folder id as a string.
            val s = c.settings.current()
            val folders = c.database.placemarkDao().folders().associate { it.id.toString() to it.visible }
            // Without a camera, all the camera fields are saved as null.
            val json = wsJson.encodeToString(Workspace.serializer(), Workspace(
                mapConfig = s.mapConfig, orientation = s.mapOrientation, showGrid = s.showGrid,
                showContours = s.showContours, lat = cam?.center?.lat,
                lon = cam?.center?.lon, zoom = cam?.zoom, bearing = cam?.bearing, folders = folders))
            // A blank name is saved as "Workspace".
            c.places.saveWorkspace(name.ifBlank { "Workspace" }, json)
        }
    }

    fun applyWorkspace(w: WorkspaceEntity, onCamera: (GeoPoint, Double, Double) -> Unit) {
        viewModelScope.launch(CrashGuard.handler) {
            // JSON that cannot be decoded makes the call return without changing anything.
            val ws = runCatching { wsJson.decodeFromString(Workspace.serializer(), w.configJson) }.getOrNull() ?: return@launch
            c.settings.update { it.copy(mapConfig = ws.mapConfig, mapOrientation = ws.orientation,
                showGrid = ws.showGrid, showContours = ws.showContours) }
            val dao = c.database.placemarkDao()
            // Only folders named in the workspace whose visibility differs are written. Folders
            // missing from the saved map keep their current visibility.
            dao.folders().forEach { f ->
                ws.folders[f.id.toString()]?.let { vis -> if (vis != f.visible) dao.updateFolder(f.copy(visible = vis)) }
            }
            // The camera moves only when both lat and lon were saved. It defaults to zoom 13 and
            // bearing 0.
            ws.lat?.let { la -> ws.lon?.let { lo -> onCamera(GeoPoint(la, lo), ws.zoom ?: 13.0, ws.bearing ?: 0.0) } }
        }
    }

    fun deleteWorkspace(w: WorkspaceEntity) =
        viewModelScope.launch(CrashGuard.handler) { c.places.deleteWorkspace(w) }
}

/**
 * Downloads the given area for offline use with the current map config, keeping only the overlays
 * that may be saved offline. If the chosen base can't be saved offline (provider terms), it is
 * downloaded as OpenStreetMap Liberty instead and the returned message says so.
 */

suspend fun AppContainer.downloadMapArea(
    name: String,
    north: Double,
    south: Double,
    east: Double,
    west: Double,
    minZoom: Int,
    maxZoom: Int,
    onError: (String) -> Unit,
): String {
    // Reads a single settings snapshot, so the base, the overlays and the custom sources all come
    // from one state.
    val settings = this.settings.current()
    val config = settings.mapConfig
    val customSources = settings.customSources
    val base = MapCatalog.find(config.baseId, customSources)
    // Example: if the base is not found in the catalog or is not allowed offline, the download
    // uses "ofm-liberty" and the returned note explains the swap.
    val (useBaseId, note) = if (base != null && base.offlineAllowed) base.id to null else "ofm-liberty" to
        "Your base map can't be downloaded (provider terms); downloading OpenStreetMap Liberty instead."

    // Overlays whose source is unknown or not allowed offline are dropped. Hillshade and the looks
    // are kept from the live config.
    val saveStyle = config.copy(
        baseId = useBaseId,
        overlays = config.overlays.filter { MapCatalog.find(it.sourceId, customSources)?.offlineAllowed == true },
    )
    // The built style's uri tells offlineMaps which sources and looks to fetch.
    val prepared = this.mapStyles.build(saveStyle, customSources)

    // Builds a display label such as "Base + Overlay + terrain". Any id the catalog cannot resolve
    // is left out of the label.
    val layers = buildList {
        MapCatalog.find(saveStyle.baseId, customSources)?.let { add(it) }
        saveStyle.overlays.mapNotNull { MapCatalog.find(it.sourceId, customSources) }.forEach { add(it) }
        if (saveStyle.hillshade) MapCatalog.find("aws-terrarium", customSources)?.let { add(it) }
    }.joinToString(" + ") { it.name }

    this.offlineMaps.download(
        name.ifBlank { "Offline area" }, north, south, east, west, minZoom, maxZoom,
        prepared.uri, layers, onError,
    )
    // A blank name becomes "Offline area" both for the stored area and in the message.
    return note ?: "Downloading “${name.ifBlank { "Offline area" }}”…"
}

/**
 * Downloads the route area once for every base that may be saved offline, carrying the user's
 * overlay settings over to the chosen overlays.
 * Returns the bases that survive the offline-terms check so the caller can say what it actually used.
 */

suspend fun AppContainer.downloadRouteMaps(
    name: String,
    area: RouteMapArea,
    minZoom: Int,
    maxZoom: Int,
    bases: List<MapSource>,
    overlays: List<MapSource>,
    hillshade: Boolean,
    onError: (String) -> Unit,
): List<MapSource> {
    // Reads one settings snapshot, which is used for every base in the loop.
    val settings = this.settings.current()
    val current = settings.mapConfig
    val customSources = settings.customSources
    // The corridor rectangles are passed to each download, which limits the fetch to the route
    // area rather than the whole bounding box.
    val rects = area.rectangles()
    // The overlays the user picked, restricted to the ones that may be saved offline.
    val overlayPick = overlays.filter { it.offlineAllowed }
    // Null when hillshade is off or the catalog has no terrain source, so the composite label then
    // lists no terrain.
    val terrain = if (hillshade) MapCatalog.find("aws-terrarium", customSources) else null
    val allowed = bases.filter { it.offlineAllowed }
    // Starts one download per allowed base. Each is named "name · base name", so the areas can be
    // told apart.
    for (base in allowed) {
        // The current base keeps the look the user set on the live map; any other base gets the default look.
        val baseLook = if (base.id == current.baseId) current.baseLook else LayerLook()
        val saveStyle = current.copy(
            baseId = base.id,
            baseLook = baseLook,
            overlays = overlayPick.map { src ->
                current.overlays.firstOrNull { it.sourceId == src.id } ?: OverlaySetting(src.id)
            },
            hillshade = hillshade,
        )
        val prepared = this.mapStyles.build(saveStyle, customSources)
        // The label lists the base, the allowed overlays and, when present, the terrain source.
        val composite = (listOf(base) + overlayPick + listOfNotNull(terrain)).joinToString(" + ") { it.name }
        this.offlineMaps.download(
            "$name · ${base.name}", area.north, area.south, area.east, area.west, minZoom, maxZoom,
            prepared.uri, composite, onError, corridor = rects,
        )
    }
    // When no base is allowed offline, nothing is downloaded and the list is empty.
    return allowed
}
