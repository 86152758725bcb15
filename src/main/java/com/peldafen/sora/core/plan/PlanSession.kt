package com.peldafen.sora.core.plan

import android.content.Context
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.geo.TileZXY
import com.peldafen.sora.core.maps.PlanColorBy
import com.peldafen.sora.core.maps.PlanHit
import com.peldafen.sora.core.net.Connectivity
import com.peldafen.sora.core.places.NavTarget
import com.peldafen.sora.core.places.PlacePointsCodec
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.PlacemarkRepository
import com.peldafen.sora.util.CrashGuard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import java.io.File
import java.util.TimeZone

/**
 * Owns the single route draft being planned on the map: its anchors, the
 * routed legs, the analysis and the map layers.
 *
 * Heavy steps (analysis, layer serialisation, flattening and decoding) run on
 * [Dispatchers.Default]; the draft is persisted to a file as a
 * process-death backstop and restored on start.
 */
class PlanSession(context: Context, internal val c: AppContainer) {

    internal val app: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs. Main.immediate runs
     * state updates without a dispatch when already on Main.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CrashGuard.handler,
    )

    private val _state = MutableStateFlow(PlanState())
    val state: StateFlow<PlanState> = _state.asStateFlow()

    /** Client for the optional BRouter Android app. */
    val brouterApp: BRouterAppClient by lazy { BRouterAppClient(app) }

    internal val brouterWeb: BRouterWebClient by lazy { BRouterWebClient() }

    /**
     * Volatile because it is written by the settings collector and read by the router slots, which
     * may run off Main.
     */
    @Volatile internal var settings: Settings = Settings()
    private val undo = UndoStack<PlanDraft>()

    /**
     * Router tiers tried in order: the BRouter app, BRouter on the web, then
     * OSRM; each is only enabled while its settings (and connectivity) allow.
     */
    val engine: RouteEngine by lazy {
        RouteEngine(
            listOf(
                RouterSlot(Engine.BROUTER_APP, { settings.planUseBRouterApp && brouterApp.installed() }, BrouterAppLegRouter(this)),
                RouterSlot(Engine.BROUTER_WEB, { settings.planOnlineRouting && Connectivity.isOnline(app) }, BrouterWebLegRouter(this)),
                RouterSlot(Engine.OSRM, { settings.planOnlineRouting && Connectivity.isOnline(app) }, osrmRouter(c.onlineGeo)),
            ),
        )
    }

    /** Default leg mode for newly-appended/-inserted points. */
    private val defaultMode: LegMode get() = _state.value.drawMode

    init {
        scope.launch {
            // Until the first emission, the session runs on default Settings().
            c.settings.settings.distinctUntilChanged().collect(SettingsCollector(this@PlanSession))
        }
        scope.launch { restore() }
    }

    // ── UI wiring ───────────────────────────────────────────────────

    /** Open the planner (keeps any in-progress draft). */
    fun show() {
        _state.update { it.copy(visible = true) }
        // An empty draft takes the default profile from settings.
        if (_state.value.draft.anchors.isEmpty()) {
            // Only an empty draft takes the profile from settings; a draft in progress keeps its
            // own.
            _state.update { it.copy(draft = it.draft.copy(profile = PlanProfile.of(settings.planProfile))) }
        }
        persistSoon()
    }

    /** Close the planner. The draft (and any running work) is kept for reopening. */
    fun hide() {
        _state.update { it.copy(visible = false, selected = null) }
        // Re-emit the layers so the cleared selection is drawn.
        relayer()
        persistSoon()
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }

    private fun say(m: String) = _state.update { it.copy(message = m) }

    // ── Anchor mutations ────────────────────────────────────────────

    /** Tap the map: drop/append a point, insert a via on a leg, or just select. */
    fun onMapTap(p: GeoPoint, hit: PlanHit?, place: Pair<GeoPoint, String?>? = null) {
        val st = _state.value
        // Tapping a point toggles its selection; once selected, tapping anything
        // else deselects (so exactly one point is selected at a time).
        if (hit is PlanHit.Point) { select(if (st.selected == hit.index) null else hit.index); return }
        if (st.selected != null) { select(null); return }
        if (hit is PlanHit.Route) {
            // The via is inserted on the tapped leg without a name.
            commit(PlanEdits.insertVia(st.draft, hit.leg, p, null, defaultMode))
            return
        }
        // A tapped place puts the anchor on its coordinates with its name;
        // otherwise the tap point stands.
        val anchorAt = place?.first ?: p
        val anchorName = place?.second
        // An empty draft starts at the tap; otherwise the point is appended.
        val next = if (st.draft.anchors.isEmpty()) {
            PlanEdits.setStart(st.draft, anchorAt, anchorName, defaultMode)
        } else {
            PlanEdits.append(st.draft, anchorAt, anchorName, defaultMode)
        }
        commit(next)
    }

    /** Set the start point. */
    fun setStart(p: GeoPoint, name: String?) {
        commit(PlanEdits.setStart(_state.value.draft, p, name, defaultMode))
    }

    /** Set the end point. */
    fun setEnd(p: GeoPoint, name: String?) {
        commit(PlanEdits.setEnd(_state.value.draft, p, name, defaultMode))
    }

    /** Append a point at [p], or start the draft with it. */
    fun addPoint(p: GeoPoint, name: String?) {
        val st = _state.value
        val next = if (st.draft.anchors.isEmpty()) {
            PlanEdits.setStart(st.draft, p, name, defaultMode)
        } else {
            PlanEdits.append(st.draft, p, name, defaultMode)
        }
        commit(next)
    }

    fun select(index: Int?) = _state.update {
        // An index outside the anchors clears the selection.
        it.copy(selected = index?.takeIf { i -> i in it.draft.anchors.indices })
    }.also { relayer() }

    /** Move the selected anchor to [p]. */
    fun moveSelected(p: GeoPoint) {
        val i = _state.value.selected ?: return
        commit(PlanEdits.move(_state.value.draft, i, p, defaultMode))
    }

    /** Remove the selected anchor. */
    fun deleteSelected() {
        val i = _state.value.selected ?: return
        // Clear the selection before deleting. Otherwise apply() would keep the old index, which
        // then points at whichever anchor shifted into it.
        _state.update { it.copy(selected = null) }
        commit(PlanEdits.delete(_state.value.draft, i, defaultMode))
    }

    fun delete(index: Int) {
        _state.update { it.copy(selected = null) }
        commit(PlanEdits.delete(_state.value.draft, index, defaultMode))
    }

    fun rename(index: Int, name: String?) = commit(PlanEdits.rename(_state.value.draft, index, name))

    fun reverse() {
        val st = _state.value
        // Fixed legs are seeded into the cache under their reversed keys so the
        // reversed draft finds them already routed.
        st.legs.forEach { leg ->
            val routed = leg.leg
            // Only FIXED legs are seeded. Legs in other modes route again in the new direction.
            if (leg.key.mode == LegMode.FIXED && routed != null) {
                seedReversed(leg.key, routed)
            }
        }
        commit(PlanEdits.reverse(st.draft))
    }

    /** Seed the engine cache with [leg] reversed, keyed as its reverse course. */
    private fun seedReversed(key: LegKey, leg: RoutedLeg) {
        // Swaps the endpoints only; every other key field stays the same.
        val twin = key.copy(fromLat = key.toLat, fromLon = key.toLon, toLat = key.fromLat, toLon = key.fromLon)
        engine.cache.set(twin, leg.reversed())
    }

    fun roundTrip() = commit(PlanEdits.roundTrip(_state.value.draft, defaultMode))

    fun setLegMode(leg: Int, mode: LegMode) = commit(PlanEdits.setMode(_state.value.draft, leg, mode))

    /** Switch the draft's routing profile and remember it in settings. */
    fun setProfile(p: PlanProfile) {
        commit(PlanEdits.setProfile(_state.value.draft, p))
        // Remember it as the default for new drafts.
        scope.launch { c.settings.update { it.copy(planProfile = p.name) } }
    }

    /** The leg mode new points take. Legs already drawn keep their own mode. */
    fun setDrawMode(mode: LegMode) {
        _state.update { it.copy(drawMode = mode) }
        persistSoon()
    }

    /** Set or clear the planned start time (not recorded for undo). */
    fun setStartTime(millis: Long?) = commit(_state.value.draft.copy(startTime = millis), false)

    /**
     * apply() rather than commit(), so undoing pushes nothing new onto the stack.
     */
    fun undo() { undo.undo(_state.value.draft)?.let { apply(it) } }
    fun redo() { undo.redo(_state.value.draft)?.let { apply(it) } }

    fun clear() {
        val st = _state.value
        // An empty draft leaves nothing to clear, so no undo entry is pushed and no message is
        // shown.
        if (st.draft.anchors.isEmpty()) return
        commit(PlanDraft(profile = st.draft.profile))
        // commit() marks the draft dirty; an emptied draft is reset to not dirty.
        _state.update { it.copy(selected = null, dirty = false) }
        say("Route cleared. Undo brings it back.")
    }

    /** Re-route every leg that came back with a failure note. */
    fun retryFailed() {
        // Nothing is re-routed unless some leg carries a failure note.
        val stuck = _state.value.legs.any { it.leg?.note != null }
        if (!stuck) return
        _state.update { it ->
            it.copy(legs = it.legs.map { l ->
                if (l.leg?.note == null) l else l.copy(status = LegStatus.PENDING, leg = null)
            })
        }
        routeMissing()
    }

    // ── Routing ─────────────────────────────────────────────────────

    private var routeJob: Job? = null

    /** Apply [newDraft], recording the old draft for undo when [undoable]. */
    private fun commit(newDraft: PlanDraft, undoable: Boolean = true) {
        val old = _state.value.draft
        // An unchanged draft is a no-op: no undo entry, no re-route, no persist.
        if (newDraft == old) return
        if (undoable) undo.push(old)
        apply(newDraft)
    }

    /** Re-seed legs from the draft, then schedule routing for the unrouted ones. */
    private fun apply(d: PlanDraft) {
        val keys = PlanEdits.legKeys(d)
        val previous = _state.value
        // Only clean DONE legs are carried over by key. Failed fallbacks and unfinished legs are
        // left out, so they route again after the next edit.
        val salvaged = previous.legs.mapNotNull { leg ->
            val routed = leg.leg
            if (leg.status != LegStatus.DONE || routed == null || routed.note != null) {
                null
            } else {
                leg.key to routed
            }
        }.toMap()
        // Lookup order is: a leg salvaged from the current state, then the engine cache, and
        // otherwise PENDING for routeMissing() to fill.
        val seeded = keys.map { k ->
            salvaged[k]?.let { LegState(k, LegStatus.DONE, it) }
                ?: engine.cache.get(k)?.let { LegState(k, LegStatus.DONE, it) }
                ?: LegState(k, LegStatus.PENDING, null)
        }
        _state.update {
            it.copy(
                draft = d,
                legs = seeded,
                analysis = null,
                selected = it.selected?.takeIf { i -> i in d.anchors.indices },
                canUndo = undo.canUndo,
                canRedo = undo.canRedo,
                dirty = true,
            )
        }
        routeMissing()
    }

    private fun routeMissing() {
        // Cancel routing and analysis first, then repaint, so the map shows the new anchors with
        // pending legs before any result lands.
        routeJob?.cancel()
        analyzeJob?.cancel()
        relayer()
        routeJob = scope.launch {
            val d = _state.value.draft
            val n = d.legCount
            // Intentionally sequential. Each iteration looks the leg up again, and setLeg only writes while the key still matches.
            for (i in 0 until n) {
                val leg = _state.value.legs.getOrNull(i) ?: break
                if (leg.status == LegStatus.DONE) continue
                setLeg(i, leg.key, LegStatus.ROUTING, null)
                // Any failure other than cancellation becomes a straight DONE leg carrying a note.
                // The note keeps apply() from salvaging it, and retryFailed() looks for that note.
                val routed = try {
                    // Anchors come from the draft captured at launch, and the leg from the current
                    // state. A mismatch is caught by the key check in setLeg.
                    engine.route(leg.key, d.anchors[i], d.anchors[i + 1])
                } catch (e: CancellationException) {
                    throw e // a superseded run stops here instead of writing a fallback
                } catch (_: Exception) {
                    RoutedLeg.straight(d.anchors[i].geo, d.anchors[i + 1].geo, Engine.STRAIGHT, "Routing failed — straight line")
                }
                setLeg(i, leg.key, LegStatus.DONE, routed)
                routed.note?.let { say(it) }
                relayer() // paint each leg as it lands
            }
            // After the loop; analyzeSoon() itself checks that every leg is in.
            analyzeSoon()
            persistSoon()
        }
    }

    /**
     * Writes only while the leg at [i] still carries [key]. A stale or out-of-range result is
     * dropped, so a cancelled or superseded route can never overwrite a newer leg.
     */
    private fun setLeg(i: Int, key: LegKey, status: LegStatus, leg: RoutedLeg?) {
        _state.update {
            val cur = it.legs.getOrNull(i) ?: return@update it
            if (cur.key != key) return@update it // the draft moved under us; this result is stale
            val list = it.legs.toMutableList().also { m -> m[i] = LegState(key, status, leg) }
            it.copy(legs = list)
        }
    }

    // ── Analysis ────────────────────────────────────────────────────

    private var analyzeJob: Job? = null

    /** Debounced: analyse once every leg is in. */
    internal fun analyzeSoon() {
        analyzeJob?.cancel()
        val st = _state.value
        // An unfinished route shows no analysis and no busy flag.
        if (!st.complete) { _state.update { it.copy(analysis = null, analyzing = false) }; relayer(); return }
        // Relies on complete meaning every leg holds a RoutedLeg.
        val legs = st.legs.map { it.leg!! }
        // Pace is clamped, so 5.0 becomes 3.0 and 0.1 becomes 0.4.
        val opt = AnalyzeOptions(st.draft.profile, TimeModel.of(settings.planTimeModel), settings.planPace.coerceIn(0.4, 3.0))
        analyzeJob = scope.launch {
            delay(150) // coalesce a burst of edits into one analyse
            // The busy flag is raised only after the debounce survives.
            _state.update { it.copy(analyzing = true) }
            val analysis = analyzeLegs(legs, opt)
            _state.update { it.copy(analysis = analysis, analyzing = false) }
            relayer()
        }
    }

    suspend fun analyzeLegs(legs: List<RoutedLeg>, opt: AnalyzeOptions): RouteAnalysis =
        withContext(Dispatchers.Default) { analyzeRoute(legs, this@PlanSession, opt) }

    // ── Layers ──────────────────────────────────────────────────────

    private var layerJob: Job? = null

    /** Re-emit the whole draft's layer JSON, built from a state snapshot on Default. */
    internal fun relayer() {
        layerJob?.cancel()
        val st = _state.value
        val by = PlanColorBy.of(settings.planColorBy)
        layerJob = scope.launch {
            // Layers are built from the snapshot taken at call time. Each call cancels the
            // previous build, so only the newest JSON is published.
            val json = withContext(Dispatchers.Default) { layersJson(st, by) }
            _state.update { it.copy(layers = json) }
        }
    }

    // ── Save / open / export / navigate ─────────────────────────────

    /**
     * Save the routed draft in Places and report the outcome as a message.
     * Returns the stored row's id, or null when nothing was saved.
     */
    suspend fun save(name: String?): Long? {
        val st = _state.value
        if (!st.complete) { say("Wait until the route is ready"); return null }
        val legs = st.legs.map { it.leg!! }
        return try {
            val flat = withContext(Dispatchers.Default) { st.flattenForSave(legs) }
            val points = flat.points
            // Elevation is optional: a failed read drops the altitudes, not the save.
            val ele = runCatching {
                c.elevation.profile(
                    DoubleArray(points.size) { points[it].lat },
                    DoubleArray(points.size) { points[it].lon },
                    false,
                )
            }.getOrNull()
            val summary = PlanCodec.toPlacePoints(flat, ele)
            val desc = st.analysis?.let { a ->
                "Planned with Sora · ${st.draft.profile.label}" + (a.stats.gainM?.let { " · +${it.toInt()} m" } ?: "")
            } ?: ""
            val id = c.places.savePlan(st.draft.sourcePlacemarkId, name.orEmpty(), summary, PlanCodec.encodePlan(flat.plan), desc)
            // Tie the draft to its stored row.
            _state.update { it.copy(draft = it.draft.copy(name = name, sourcePlacemarkId = id), dirty = false) }
            persistSoon()
            say("Saved “${name.orEmpty()}” in Places")
            id
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CrashGuard.record("plan save", e)
            say("Couldn't save the route")
            null
        }
    }

    /**
     * Reopen a stored Sora route or import into the planner.
     * Returns true when a draft was actually built, so the caller only surfaces the planner on success.
     */
    suspend fun load(placemarkId: Long): Boolean {
        val pm = c.places.get(placemarkId) ?: return false
        if (pm.placeType != PlaceType.ROUTE && pm.placeType != PlaceType.TRACK) return false
        // Decode the stored points off Main.
        val summary = withContext(Dispatchers.Default) { loadPoints(pm) }
        val opened =
            PlanCodec.fromPlacemark(pm.id, pm.name, summary, pm.planJson)
                ?: PlanCodec.imported(pm.id, pm.name, summary)?.let { (d, l) ->
                    // An imported route keeps its identity; a track has no stored route to replace.
                    d.copy(sourcePlacemarkId = if (pm.placeType == PlaceType.ROUTE) pm.id else null) to l
                } ?: return false

        val (d, legs) = opened
        // Seed the cache under the draft's own keys so the legs count as routed.
        val keys = PlanEdits.legKeys(d)
        // Assumes the decoded legs line up one to one with the draft's leg keys.
        keys.forEachIndexed { i, k -> engine.cache.set(k, legs[i]) }
        // Undo history belonged to the previous draft and cannot step into the loaded one.
        undo.clear()
        routeJob?.cancel()
        // The state is replaced outright. Only drawMode survives; selection, analysis and message
        // are dropped.
        _state.update { st ->
            PlanState(
                visible = true,
                draft = d,
                legs = keys.mapIndexed { i, k -> LegState(k, LegStatus.DONE, legs[i]) },
                drawMode = st.drawMode,
                dirty = false,
            )
        }
        relayer()
        analyzeSoon()
        persistSoon()
        return true
    }

    /** Analyse a stored route or import without touching the current draft. */
    suspend fun analyzeSaved(placemarkId: Long): SavedRoute? {
        val place = c.places.get(placemarkId) ?: return null
        val summary = withContext(Dispatchers.Default) { analyzeSavedPoints(place) } ?: return null
        val planned = PlanCodec.fromPlacemark(place.id, place.name, summary, place.planJson)
        val decoded = planned
            ?: PlanCodec.imported(place.id, place.name, summary)
            ?: return null
        val (draft, legs) = decoded
        // A planned route keeps its stored profile. An import has none, so it takes the default
        // from settings.
        val profile = if (planned != null) {
            draft.profile
        } else {
            PlanProfile.of(settings.planProfile)
        }
        val options = AnalyzeOptions(profile, TimeModel.of(settings.planTimeModel), settings.planPace.coerceIn(0.4, 3.0))
        return SavedRoute(place.id, place.name, draft.copy(profile = profile), legs, analyzeLegs(legs, options), planned != null)
    }

    /**
     * Build a route placemark from the finished draft for sharing, with
     * elevation when it can be read. Returns null while routing isn't finished.
     */
    suspend fun exportEntity(name: String?): PlacemarkEntity? {
        val st = _state.value
        if (!st.complete) return null
        val flat = withContext(Dispatchers.Default) { st.flattenForSave(st.legs.map { it.leg!! }) }
        val points = flat.points
        val ele = runCatching {
            c.elevation.profile(
                DoubleArray(points.size) { points[it].lat },
                DoubleArray(points.size) { points[it].lon },
                false,
            )
        }.getOrNull()
        return PlacemarkEntity(
            folderId = 0L,
            type = PlaceType.ROUTE.name,
            name = name.orEmpty(),
            description = "Planned with Sora · ${st.draft.profile.label}",
            color = PlacemarkRepository.colorFor(PlaceType.ROUTE),
            pointsJson = PlacePointsCodec.encode(PlanCodec.toPlacePoints(flat, ele)),
        )
    }

    /**
     * Prefetch the route corridor's terrain tiles (detail + ancestors) for
     * offline use. Returns the tile count, or 0 when the corridor exceeds
     * [MAX_TERRAIN_TILES].
     */
    fun prefetchTerrain(a: RouteAnalysis, bufferM: Double = 1500.0): Int {
        val tiles = terrainTiles(a, bufferM)
        // An oversized corridor returns 0 and starts nothing. An empty corridor also yields 0.
        if (tiles.size > MAX_TERRAIN_TILES) return 0
        scope.launch {
            val done = c.elevation.prefetchTiles(tiles)
            say(if (done == tiles.size) "Terrain along the route is available offline" else "Terrain: $done of ${tiles.size} tiles downloaded")
        }
        // This is the number of tiles requested, not downloaded; the outcome arrives later as a
        // message.
        return tiles.size
    }

    /** Hand the analyzed track to the live-navigation map. */
    fun navigate(name: String) {
        val a = _state.value.analysis ?: return
        navigateAlong(name, a, _state.value.draft.sourcePlacemarkId)
    }

    /**
     * Start along the active plan after the daylight warning was overridden: the same hand-off to
     * the live-navigation map as [navigate].
     */
    fun confirmStartRideAnyway() = navigate(_state.value.draft.name ?: "Planned route")

    /** Navigate along an arbitrary analyzed track. A saved route carries its identity; imports do not. */
    fun navigateAlong(name: String, a: RouteAnalysis, placemarkId: Long?) {
        val track = a.track
        // A track needs two points to navigate along.
        if (track.n < 2) return
        // Decimate the route for the navigation engine to ~4000 vertices.
        val step = maxOf(1, track.n / 4000)
        val route = (0 until track.n step step).map { GeoPoint(track.lat[it], track.lon[it]) }.let {
            // Appending the last vertex makes the route end at the track's end even when the step
            // skips it.
            if ((track.n - 1) % step == 0) it else it + GeoPoint(track.lat[track.n - 1], track.lon[track.n - 1])
        }
        c.mapBus.target.value = NavTarget(name, route.last(), route, placemarkId)
    }

    // ── Persistence (process-death backstop) ────────────────────────

    internal val draftFile: File get() = File(app.filesDir, "plan/draft.json")
    private var persistJob: Job? = null

    private fun persistSoon() {
        persistJob?.cancel()
        persistJob = scope.launch {
            // Each call cancels the pending write, so a burst of edits produces one write. The
            // snapshot is taken after the delay and is therefore the latest state.
            delay(600)
            val st = _state.value
            val s = DraftFile(
                draft = st.draft,
                legs = st.legs.mapNotNull { l -> l.leg?.takeIf { l.status == LegStatus.DONE }?.let { SavedLegEntry(l.key, it) } },
                visible = st.visible,
                drawMode = st.drawMode,
                dirty = st.dirty,
            )
            withContext(Dispatchers.IO) { persistDraft(this@PlanSession, s) }
        }
    }

    private suspend fun restore() {
        // A missing or unreadable file leaves the session empty without a message.
        val txt = withContext(Dispatchers.IO) { runCatching { draftFile.takeIf { it.isFile }?.readText() }.getOrNull() } ?: return
        val s = PlanCodec.decodeDraft(txt) ?: return
        // Never overwrite a draft that was populated while the file was being read.
        if (_state.value.draft.anchors.isNotEmpty()) return
        // Bring back whatever was being drawn; unrouted legs re-route.
        s.legs.forEach { engine.cache.set(it.key, it.leg) }
        _state.update { it.copy(visible = s.visible, drawMode = s.drawMode) }
        // Goes through apply() rather than commit(), so the restored draft has no undo step back
        // to the empty one.
        apply(s.draft)
        // apply() marks the draft dirty; restore the saved flag.
        _state.update { it.copy(dirty = s.dirty) }
    }

    /** Drop the draft and its backstop. */
    fun reset() {
        // The pending persist is cancelled first so a queued write cannot bring the draft file
        // back.
        routeJob?.cancel(); analyzeJob?.cancel(); persistJob?.cancel(); layerJob?.cancel()
        undo.clear(); engine.cache.clear()
        _state.value = PlanState()
        // Deletes the whole plan directory, not only draft.json; failures are ignored.
        runCatching { File(app.filesDir, "plan").deleteRecursively() }
    }

    companion object {
        /** Seconds east of UTC at [t] in the default time zone. */
        fun tzOffsetSeconds(t: Long): Int = TimeZone.getDefault().getOffset(t) / 1000

        /** The corridor's zoom-12 terrain tiles plus their ancestors up to zoom 8. */
        fun terrainTiles(a: RouteAnalysis, bufferM: Double): Set<TileZXY> {
            // Zoom-12 tiles around the track, widened by bufferM metres, plus every ancestor down
            // to zoom 8.
            val tiles = RouteCorridor.tiles(a.track.lat, a.track.lon, bufferM, 12)
            return tiles + RouteCorridor.parents(tiles, 8)
        }

        /** Above this many tiles the corridor prefetch is refused rather than started. */
        const val MAX_TERRAIN_TILES = 1500
    }
}
