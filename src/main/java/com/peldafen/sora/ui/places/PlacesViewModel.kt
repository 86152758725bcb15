/*
 * Turns the places repository's flows into StateFlows for the Places screen and runs each user
 * action as a coroutine in viewModelScope under CrashGuard.handler. Reads come from c.places and
 * stay shared while anything collects them; writes also go through c.places, and their outcome
 * shows up as text in message, with busy raised during import and elevation fill. Map interaction
 * goes through c.mapBus: focus asks the map to frame a set of points, and target holds the
 * navigation goal that TrackRecorderService.guide is started for. consumeFocus and clearTarget
 * reset those shared values to null.
 */
package com.peldafen.sora.ui.places

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.maps.DrawablePlace
import com.peldafen.sora.core.places.FolderEntity
import com.peldafen.sora.core.places.ImageOverlayEntity
import com.peldafen.sora.core.places.MapFocus
import com.peldafen.sora.core.places.NavTarget
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.PlacemarkRepository
import com.peldafen.sora.core.places.points
import com.peldafen.sora.core.places.io.ExportFormat
import com.peldafen.sora.places.TrackRecorderService
import com.peldafen.sora.util.CrashGuard
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Shared state for the Places tab: folders, placemarks, drawing, import/export, and navigation. */
class PlacesViewModel(internal val c: AppContainer) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the upstream query running for five seconds after the last
     * collector leaves, so a brief gap in collection does not restart it; until the first emission
     * each flow holds an empty list.
     */
    val folders = c.places.observeFolders().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val all = c.places.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val overlays = c.places.observeOverlays()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Renderable placemark list for the map (off-main-thread projection of the visible placemarks). */
    val drawable: StateFlow<List<DrawablePlace>> = PlacesMapFlow(c.places.observeVisible())
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Status messages (saves, import summaries, errors). */
    val message = MutableStateFlow<String?>(null)
    /**
     * Raised only by import and fillElevations, and lowered by them on both success and failure.
     */
    val busy = MutableStateFlow(false)
    /**
     * These expose c.mapBus's own flows, so the writes to c.mapBus further down appear here
     * directly.
     */
    val target: StateFlow<NavTarget?> = c.mapBus.target
    val focus: StateFlow<MapFocus?> = c.mapBus.focus

    /**
     * Returns the repository flow for one id as is; unlike the lists above it is not converted to
     * a StateFlow, so each caller collects its own.
     */
    fun observe(id: Long): Flow<PlacemarkEntity?> = c.places.observe(id)

    // ---- Capture ----

    fun addWaypoint(name: String, at: GeoPoint, onCreated: (Long) -> Unit = {}) {
        viewModelScope.launch(CrashGuard.handler) {
            // A failed elevation lookup becomes null, so the waypoint is still saved, just without
            // elevation.
            val ele = runCatching { c.elevation.elevation(at) }.getOrNull()
            val id = c.places.add(
                type = PlaceType.WAYPOINT, name = name,
                points = listOf(PlacePoint(at.lat, at.lon, ele)),
                color = PlacemarkRepository.colorFor(PlaceType.WAYPOINT),
            )
            // The "Waypoint" fallback applies only to the message; the name passed to add stays as
            // given, even if blank.
            message.value = "Saved “${name.ifBlank { "Waypoint" }}”"
            // Called inside the coroutine after the insert, with the id returned by add.
            onCreated(id)
        }
    }

    /** A fresh JPEG destination in the app's private storage for the camera to write into. */
    fun newPhotoFile(): File {
        // mkdirs creates the photos folder on first use and does nothing if it already exists.
        val dir = File(c.appContext.filesDir, "photos").apply { mkdirs() }
        return File(dir, "photo-${System.currentTimeMillis()}.jpg")
    }

    /**
     * Creates a waypoint holding the captured photo [file]; the suspending extension of the same
     * name stores it and attaches the photo.
     */
    fun addPhotoWaypoint(name: String, at: GeoPoint, file: File, onCreated: (Long) -> Unit = {}) {
        viewModelScope.launch(CrashGuard.handler) {
            // With no explicit receiver this resolves to the suspending extension, whose
            // parameters start with file, so it does not call this method again.
            addPhotoWaypoint(file, name.ifBlank { "Photo waypoint" }, at, onCreated)
        }
    }

    /** Creates a shape from drawn vertices (AREA closed ring, ROUTE/TRACK polyline). */
    fun addShape(type: PlaceType, name: String, points: List<GeoPoint>, onCreated: (Long) -> Unit = {}) {
        viewModelScope.launch(CrashGuard.handler) {
            // Each vertex gets its own lookup; a failure leaves only that vertex's elevation null.
            val pts = points.map { PlacePoint(it.lat, it.lon, runCatching { c.elevation.elevation(it) }.getOrNull()) }
            // A blank name falls back to the type's enum name in sentence case, e.g. ROUTE becomes
            // "Route".
            val shown = name.ifBlank { type.name.lowercase().replaceFirstChar(Char::uppercaseChar) }
            val id = c.places.add(
                type = type, name = shown,
                points = pts, folderId = null, color = PlacemarkRepository.colorFor(type),
            )
            message.value = "Saved “$shown”"
            onCreated(id)
        }
    }

    // ---- Edit ----

    fun update(p: PlacemarkEntity): Job = viewModelScope.launch(CrashGuard.handler) { c.places.update(p) }
    fun delete(p: PlacemarkEntity): Job =
        viewModelScope.launch(CrashGuard.handler) {
            c.places.delete(p)
            // The target is cleared only when it refers to this placemark; bare-coordinate targets
            // and targets for other placemarks stay set.
            if (c.mapBus.target.value?.placemarkId == p.id) c.mapBus.target.value = null
            message.value = "Deleted “${p.name}”"
        }

    /** Applies a map drag to one vertex. */
    fun movePoint(p: PlacemarkEntity, index: Int, to: GeoPoint): Job =
        viewModelScope.launch(CrashGuard.handler) {
            val pts = p.points.toMutableList()
            // An index outside the point list ends the coroutine without writing anything.
            val old = pts.getOrNull(index) ?: return@launch
            // The moved vertex keeps its previous elevation rather than being looked up again.
            pts[index] = PlacePoint(to.lat, to.lon, old.ele)
            c.places.setPoints(p, pts)
        }

    /**
     * For a route or track this swaps the ends, so navigateTo afterwards aims at what used to be
     * the first point.
     */
    fun reverse(p: PlacemarkEntity): Job =
        viewModelScope.launch(CrashGuard.handler) { c.places.setPoints(p, p.points.reversed()) }

    /**
     * Only the stored type name changes; the points are kept exactly as they are.
     */
    fun convert(p: PlacemarkEntity, to: PlaceType): Job =
        viewModelScope.launch(CrashGuard.handler) { c.places.update(p.copy(type = to.name)) }

    fun duplicate(p: PlacemarkEntity): Job =
        viewModelScope.launch(CrashGuard.handler) {
            // The copy is inserted through add, so the repository gives it its own id; points,
            // folder, colour and description are carried over.
            c.places.add(p.placeType, "${p.name} (copy)", p.points,
                p.folderId, p.color, p.description)
        }

    /** Fills missing vertex elevations for one placemark. */
    fun fillElevations(p: PlacemarkEntity): Job =
        viewModelScope.launch(CrashGuard.handler) {
            busy.value = true
            val pts = p.points
            // One batch lookup for all vertices; the result is read by position, so eles[i]
            // belongs to pts[i].
            val eles = runCatching { c.elevation.elevations(pts.map { it.geo }) }.getOrNull()
            // busy is lowered before the write, whether or not the lookup succeeded.
            busy.value = false
            // Only vertices without elevation are filled: a point with ele 120 keeps 120, while a
            // null ele takes eles[i], which may itself be null.
            if (eles != null && eles.any { it != null }) {
                c.places.setPoints(p, pts.mapIndexed { i, pt -> pt.copy(ele = pt.ele ?: eles[i]) })
                message.value = "Elevations added from the terrain model"
            } else {
                message.value = "Elevation unavailable (offline and no terrain data)"
            }
        }

    // ---- Folders ----

    fun newFolder(name: String): Job = viewModelScope.launch(CrashGuard.handler) { c.places.addFolder(name) }
    fun toggleFolder(f: FolderEntity): Job = viewModelScope.launch(CrashGuard.handler) { c.places.updateFolder(f.copy(visible = !f.visible)) }
    fun renameFolder(f: FolderEntity, name: String): Job =
        viewModelScope.launch(CrashGuard.handler) { c.places.updateFolder(f.copy(name = name.ifBlank { f.name })) }
    fun deleteFolder(f: FolderEntity): Job =
        viewModelScope.launch(CrashGuard.handler) {
            c.places.deleteFolder(f)
            message.value = "Deleted folder “${f.name}”"
        }
    fun moveToFolder(p: PlacemarkEntity, folderId: Long): Job =
        viewModelScope.launch(CrashGuard.handler) { c.places.update(p.copy(folderId = folderId)) }

    // ---- Picture overlays ----

    fun toggleOverlay(o: ImageOverlayEntity): Job =
        viewModelScope.launch(CrashGuard.handler) { c.places.updateOverlay(o.copy(visible = !o.visible)) }
    /**
     * The opacity is stored exactly as passed; nothing here clamps it to a range.
     */
    fun setOverlayOpacity(o: ImageOverlayEntity, opacity: Float): Job =
        viewModelScope.launch(CrashGuard.handler) { c.places.updateOverlay(o.copy(opacity = opacity)) }
    fun deleteOverlay(o: ImageOverlayEntity): Job =
        viewModelScope.launch(CrashGuard.handler) { c.places.deleteOverlay(o) }

    /** Adds a picture overlay from [uri] spanning [corners]. */
    fun addOverlay(name: String, uri: Uri, corners: List<GeoPoint>): Job =
        viewModelScope.launch(CrashGuard.handler) {
            // Failures are caught and shown as a message instead of reaching CrashGuard.
            runCatching { c.places.addOverlay(name, uri, corners) }
                .onSuccess { message.value = "Added picture “$name”" }
                .onFailure { message.value = "Couldn't add the picture: ${it.message}" }
        }

    // ---- Import / export ----

    /** Imports [uri] and focuses the map on the imported folder. */
    fun import(uri: Uri) {
        viewModelScope.launch(CrashGuard.handler) {
            busy.value = true
            runCatching { c.places.importUri(uri) }
                .onSuccess { r ->
                    val summary = buildString {
                        append("Imported ${r.places} placemark")
                        // E.g. places 3, overlays 1, folder "Trip" gives "Imported 3 placemarks
                        // and 1 picture into “Trip”", followed by any warnings after a full stop.
                        if (r.places != 1) append("s")
                        if (r.overlays > 0) append(" and ${r.overlays} picture${if (r.overlays != 1) "s" else ""}")
                        append(" into “${r.folderName}”")
                        if (r.warnings.isNotEmpty()) append(". ").append(r.warnings.joinToString("; "))
                    }
                    message.value = summary
                    // Fit the map to the import.
                    val frameFolder = r.folderId
                    if (frameFolder != null) {
                        // The folder is read back and every vertex of every placemark in it is
                        // flattened, so the focus frames the whole import.
                        val pts = c.places.inFolder(frameFolder)
                            .flatMap { pm -> pm.points.map { it.geo } }
                        // If the folder holds no points, no focus is sent.
                        if (pts.isNotEmpty()) c.mapBus.focus.value = MapFocus(pts)
                    }
                }
                .onFailure { message.value = "Couldn't import: ${it.message ?: it.javaClass.simpleName}" }
            // Placed after runCatching, so busy is lowered after both success and failure.
            busy.value = false
        }
    }

    /** Exports [places] to a file and opens a share sheet. */
    fun share(context: Context, name: String, places: List<PlacemarkEntity>, format: ExportFormat) {
        viewModelScope.launch(CrashGuard.handler) {
            runCatching {
                val file = c.places.exportToFile(name, places, format)
                // Android's FileProvider needs this authority to match a declared provider; if it
                // doesn't, the exception is caught below and shown as "Couldn't share".
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                val send = Intent(Intent.ACTION_SEND)
                    .setType(format.mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
                context.startActivity(Intent.createChooser(send, "Share $name")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { message.value = "Couldn't share: ${it.message}" }
        }
    }

    /** Writes [places] to a user-picked [uri]. */
    fun saveTo(uri: Uri, name: String, places: List<PlacemarkEntity>, format: ExportFormat) {
        viewModelScope.launch(CrashGuard.handler) {
            runCatching {
                // The whole export is built in memory before switching to the IO dispatcher for
                // the write.
                val bytes = c.places.exportBytes(name, places, format)
                withContext(Dispatchers.IO) {
                    // openOutputStream can return null; that case becomes an error, which ends up
                    // in the "Couldn't save" message.
                    c.appContext.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                        ?: error("The destination can't be opened for writing")
                }
            }.onSuccess {
                // E.g. one placemark gives "Saved 1 placemark as …", two give "placemarks".
                message.value = "Saved ${places.size} placemark${if (places.size == 1) "" else "s"} as ${format.label}"
            }.onFailure { message.value = "Couldn't save: ${it.message}" }
        }
    }

    /**
     * A one-time suspending read, unlike the observed flows above.
     */
    suspend fun inFolder(id: Long): List<PlacemarkEntity> = c.places.inFolder(id)

    // ---- Navigation ----

    /** Focuses the map on the placemark. */
    fun showOnMap(p: PlacemarkEntity) {
        // The placemark id goes along with its points in the focus.
        c.mapBus.focus.value = MapFocus(p.points.map { it.geo }, p.id)
    }

    /** Sets a navigation target for [p] (waypoint → point, area → centre, line → its end). */
    fun navigateTo(p: PlacemarkEntity) {
        val geos = p.points.map { it.geo }
        // Returning here protects the first() and last() calls below, which throw on an empty
        // list.
        if (geos.isEmpty()) { message.value = "“${p.name}” has no points yet"; return }
        val target = when (p.placeType) {
            PlaceType.WAYPOINT -> NavTarget(p.name, geos.first(), placemarkId = p.id)
            // centroid can return null; in that case the first vertex is used.
            PlaceType.AREA -> NavTarget(p.name, GeoMath.centroid(geos) ?: geos.first(), placemarkId = p.id)
            // Lines aim at their last point and also pass the full geometry in the target.
            PlaceType.ROUTE, PlaceType.TRACK -> NavTarget(p.name, geos.last(), geos, placemarkId = p.id)
        }
        c.mapBus.target.value = target
        // The recorder service raises the arrival and route alerts while a target is set.
        TrackRecorderService.guide(c.appContext)
        message.value = "Navigating to “${p.name}”"
    }

    /** A bare coordinate target. */
    fun navigateTo(name: String, point: GeoPoint) {
        // No placemarkId is set, so deleting a placemark never clears this target, and unlike the
        // placemark overload no message is shown.
        c.mapBus.target.value = NavTarget(name, point)
        TrackRecorderService.guide(c.appContext)
    }

    fun clearTarget() { c.mapBus.target.value = null }
    /**
     * Resets the focus to null, the same value it holds before anything has been shown.
     */
    fun consumeFocus() { c.mapBus.focus.value = null }
}
