package com.peldafen.sora.core.places

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.core.places.io.ExportFormat
import com.peldafen.sora.core.places.io.ParsedPlace
import com.peldafen.sora.core.places.io.PlaceFormats
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** Convenience: turn an entity into a ParsedPlace. */
fun PlacemarkEntity.toParsed(): ParsedPlace =
    ParsedPlace(placeType, name, points, description, color)

/**
 * Saved places, folders, and overlays — the user's own layer library. Everything persists
 * locally in [AppDatabase].
 *
 * Imports/exports move through the `places.io` codecs: a file is parsed off-thread,
 * written as a new folder, and image overlays are copied into app-private storage — see [importUri].
 */
class PlacemarkRepository(
    val context: Context,
    private val db: () -> AppDatabase,
) {
    /**
     * Calls db() again on every access, so each operation uses whatever database the provider
     * returns at that moment.
     */
    private val dao get() = db().placemarkDao()

    fun observeFolders(): Flow<List<FolderEntity>> = dao.observeFolders()
    fun observeAll(): Flow<List<PlacemarkEntity>> = dao.observeAll()
    fun observeVisible(): Flow<List<PlacemarkEntity>> = dao.observeVisible()
    fun observe(id: Long): Flow<PlacemarkEntity?> = dao.observe(id)
    fun observeTracks(): Flow<List<PlacemarkEntity>> = dao.observeTracks()
    suspend fun setVisible(id: Long, visible: Boolean) = dao.setVisible(id, visible)
    /** Toggle visibility for a whole selection in one (batched) write per chunk. */
    suspend fun setVisible(ids: List<Long>, visible: Boolean) =
        ids.chunked(500).forEach { dao.setVisible(it, visible) }
    /** Rename via the full entity update; a blank name keeps the old one. */
    suspend fun rename(id: Long, name: String) {
        val e = dao.get(id) ?: return
        update(e.copy(name = name.ifBlank { e.name }))
    }
    /** Inserts [p] again as-is. */
    suspend fun reinsert(p: PlacemarkEntity): Long = dao.insert(p)
    fun observeOverlays(): Flow<List<ImageOverlayEntity>> = dao.observeOverlays()
    fun observeWorkspaces(): Flow<List<WorkspaceEntity>> = dao.observeWorkspaces()

    suspend fun get(id: Long): PlacemarkEntity? = dao.get(id)
    suspend fun search(q: String): List<PlacemarkEntity> = dao.search(q)
    suspend fun alertWaypoints(): List<PlacemarkEntity> = dao.alertWaypoints()

    /** The built-in default folder, created on demand. */
    suspend fun defaultFolderId(): Long =
        dao.folders().firstOrNull { it.name == DEFAULT_FOLDER }?.id
            ?: dao.insertFolder(FolderEntity(name = DEFAULT_FOLDER))

    /** Creates a new, named folder and returns its id (empty until items are added). */
    suspend fun addFolder(name: String): Long = dao.insertFolder(FolderEntity(name = name.ifBlank { "Folder" }))

    /** Returns the folder named [name] (creating it if absent). Used for system folders like
     *  [PLANNED_FOLDER]. */
    suspend fun folderId(name: String): Long =
        dao.folders().firstOrNull { it.name == name }?.id ?: dao.insertFolder(FolderEntity(name = name))

    suspend fun updateFolder(f: FolderEntity) = dao.updateFolder(f)
    suspend fun deleteFolder(f: FolderEntity) = dao.deleteFolder(f)

    // ─── Placemark CRUD ────────────────────────────────────────────────────────

    suspend fun add(
        type: PlaceType,
        name: String,
        points: List<PlacePoint>,
        folderId: Long? = null,
        color: String = DEFAULT_COLOR,
        description: String = "",
        planJson: String? = null,
    ): Long = dao.insert(
        PlacemarkEntity(
            folderId = folderId ?: defaultFolderId(),
            type = type.name,
            name = name.ifBlank { type.label },
            description = description,
            color = color,
            pointsJson = PlacePointsCodec.encode(points),
            planJson = planJson,
        ),
    )

    /**
     * Every edit path here (rename, setPoints, savePlan) goes through this, so each one stamps
     * updatedAt.
     */
    suspend fun update(p: PlacemarkEntity) = dao.update(p.copy(updatedAt = System.currentTimeMillis()))

    /**
     * Saves edited vertices back onto a placemark. If the geometry actually changed, the stored
     * plan no longer matches the shape, so it's cleared.
     */
    suspend fun setPoints(p: PlacemarkEntity, points: List<PlacePoint>) {
        val old = p.points
        // Only latitude and longitude are compared, so edits that change just altitude or time
        // keep the stored plan. A different vertex count always counts as changed.
        val same = old.size == points.size && old.indices.all {
            old[it].lat == points[it].lat && old[it].lon == points[it].lon
        }
        update(
            p.copy(
                pointsJson = PlacePointsCodec.encode(points),
                // Changed vertices make the stored plan stale.
                planJson = if (same) p.planJson else null,
            ),
        )
    }

    /**
     * Creates a planned route, or updates the route [existingId] in place if it exists. New plans
     * go into the dedicated "Planned routes" folder so they never mix with hand-pinned
     * waypoints/areas.
     */
    suspend fun savePlan(
        existingId: Long?,
        name: String,
        points: List<PlacePoint>,
        planJson: String?,
        description: String = "",
    ): Long {
        // An id that is missing or points to a non-ROUTE placemark falls through to creating a new
        // route rather than overwriting it.
        val existing = existingId?.let { dao.get(it) }?.takeIf { it.placeType == PlaceType.ROUTE }
        return if (existing != null) {
            // The update path keeps the route's folder, color and description. [description] is
            // only applied when a new route is created.
            update(existing.copy(name = name.ifBlank { existing.name }, pointsJson = PlacePointsCodec.encode(points), planJson = planJson))
            existing.id
        } else {
            val folder = folderId(PLANNED_FOLDER)
            add(PlaceType.ROUTE, name.ifBlank { "Planned route" }, points, folderId = folder, color = colorFor(PlaceType.ROUTE), description = description, planJson = planJson)
        }
    }

    suspend fun delete(p: PlacemarkEntity) {
        // The row is removed first. A failing photo delete is swallowed, so the row stays deleted.
        dao.delete(p)
        // Remove the attached photo file too.
        p.photoPath?.let { runCatching { java.io.File(it).delete() } }
    }

    /** Persists a flown/imported track as a TRACK placemark (GPS MSL altitude, else AGL plus the
     *  drop-zone elevation). */
    suspend fun saveTrack(
        name: String,
        track: List<TrackPointEntity>,
        dzElevationM: Double?,
    ): Long = add(
        type = PlaceType.TRACK,
        name = name,
        color = "#00B8D4",
        points = track.map {
            // A missing GPS altitude falls back to AGL plus drop-zone elevation. For example, aglM
            // 300 with dzElevationM 120 gives 420. With no elevation it is AGL alone.
            PlacePoint(it.latitude, it.longitude, ele = it.gpsAltitudeMslM ?: (it.aglM + (dzElevationM ?: 0.0)), t = it.timeMillis)
        },
    )

    // ─── Import ────────────────────────────────────────────────────────────────

    /**
     * Imports the file at [uri]: parses it off-thread, creates a folder for it, and stores the
     * placemarks. Returns the new folder id plus an import summary.
     */
    suspend fun importUri(uri: Uri): ImportSummary = withContext(Dispatchers.IO) {
        // The provider's display name is preferred, then the URI's last path segment, then
        // "Imported".
        val fileName = displayName(uri) ?: uri.lastPathSegment ?: "Imported"
        // If the provider reports no size, or the query throws, size is null and the limit below
        // is skipped. The whole stream is then read regardless.
        val size = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
        }.getOrNull()
        // 60 MiB upper bound
        if (size != null && size > 62_914_560L) throw IllegalArgumentException("File is too large")
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("Couldn't open the file")
        importBytes(fileName, bytes)
    }

    /** Imports raw [bytes] whose format is identified by [fileName]'s extension. */
    suspend fun importBytes(fileName: String, bytes: ByteArray): ImportSummary {
        // Parsing runs on Default as CPU-bound work, even when called from importUri on IO.
        val result = withContext(Dispatchers.Default) { PlaceFormats.import(fileName, bytes) }
        // The format's own name wins, else the file name without its last extension. "trip.kml"
        // gives "trip", and a name with no dot stays whole.
        val folderName = result.name.ifBlank { fileName.substringBeforeLast('.') }
        // A file with no placemarks creates no folder and returns a null folder id. Its overlays
        // are still imported below.
        val folderId = if (result.places.isEmpty()) null else dao.importInto(
            FolderEntity(name = folderName),
            result.places.map {
                PlacemarkEntity(
                    folderId = 0,
                    type = it.type.name,
                    name = it.name,
                    description = it.description,
                    color = it.color ?: colorFor(it.type),
                    pointsJson = PlacePointsCodec.encode(it.points),
                )
            },
        )
        val overlayCount = withContext(Dispatchers.IO) {
            val dir = File(context.filesDir, OVERLAY_DIR).apply { mkdirs() }
            var n = 0
            result.overlays.forEach { o ->
                val bytes = o.imageBytes ?: return@forEach
                // Overlays without image bytes or without exactly four corners are skipped and not
                // counted.
                if (o.corners.size != 4) return@forEach
                // Takes the href's extension, lowercased and capped at 4 characters. "scan.JPEG"
                // gives "jpeg", and an href with no dot gives "png".
                val ext = o.href.substringAfterLast('.', "png").take(4).lowercase()
                // The counter keeps names distinct when several overlays are written within the
                // same millisecond.
                val file = File(dir, "ov-${System.currentTimeMillis()}-$n.$ext")
                file.writeBytes(bytes)
                dao.insertOverlay(
                    ImageOverlayEntity(
                        name = o.name,
                        filePath = file.absolutePath,
                        tlLat = o.corners[0].first, tlLon = o.corners[0].second,
                        trLat = o.corners[1].first, trLon = o.corners[1].second,
                        brLat = o.corners[2].first, brLon = o.corners[2].second,
                        blLat = o.corners[3].first, blLon = o.corners[3].second,
                    ),
                )
                n++
            }
            n
        }
        return ImportSummary(folderId, folderName, result.places.size, overlayCount, result.warnings)
    }

    // ─── Export ────────────────────────────────────────────────────────────────

    /** Writes [places] in the chosen format to a file in the cache dir, off-thread. */
    suspend fun exportToFile(
        name: String,
        places: List<PlacemarkEntity>,
        format: ExportFormat,
    ): File = withContext(Dispatchers.IO) {
        // KMZ bundles each attached photo under files/; resolve all the extra bytes here so the
        // encoder gets plain name→bytes.
        val photoFiles = if (format == ExportFormat.KMZ) places.mapNotNull { it.photoPath?.let { p -> File(p).takeIf(File::isFile) }?.let { f -> it.id to f } }.toMap()
            else emptyMap()
        // Only placemarks whose photo file exists get their photo path rewritten to the
        // "files/<name>" entry bundled in the KMZ.
        val encoded = places
            .map { p ->
                val f = photoFiles[p.id]
                val parsed = p.toParsed()
                if (f != null) parsed.copy(photo = "files/${f.name}") else parsed
            }
            .let { ps ->
                PlaceFormats.export(format, name, ps, files = photoFiles.values.associate { "files/${it.name}" to it.readBytes() })
            }
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // Characters outside letters, digits, space, "_", "." and "-" become "_". "Trip: A/B"
        // gives "Trip_ A_B", and a blank result falls back to "places".
        val safe = name.replace(Regex("[^A-Za-z0-9 _.-]"), "_").trim().ifBlank { "places" }
        val file = File(dir, "$safe.${format.extension}")
        // An earlier export with the same sanitized name and format is overwritten.
        file.writeBytes(encoded)
        file
    }

    /** The exported bytes, without writing a file. */
    suspend fun exportBytes(name: String, places: List<PlacemarkEntity>, format: ExportFormat): ByteArray =
        withContext(Dispatchers.Default) {
            // Unlike exportToFile, no extra photo bytes are passed and photo paths are not
            // rewritten.
            PlaceFormats.export(format, name, places.map { it.toParsed() })
        }

    suspend fun inFolder(folderId: Long): List<PlacemarkEntity> = dao.inFolder(folderId)

    // ─── Image overlays ────────────────────────────────────────────────────────

    /** Adds a user-picked image as a georeferenced overlay with the given four [corners].
     *  The picked [source] is copied into app-private storage. */
    suspend fun addOverlay(name: String, source: Uri, corners: List<GeoPoint>): Long = withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, OVERLAY_DIR).apply { mkdirs() }
        // The file always gets ".img", whatever the picked image's format.
        val file = File(dir, "ov-${System.currentTimeMillis()}.img")
        // Throws if the source can't be opened. [corners] must hold at least four points or the
        // reads below throw.
        context.contentResolver.openInputStream(source)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        dao.insertOverlay(
            ImageOverlayEntity(
                name = name,
                filePath = file.absolutePath,
                tlLat = corners[0].lat, tlLon = corners[0].lon,
                trLat = corners[1].lat, trLon = corners[1].lon,
                brLat = corners[2].lat, brLon = corners[2].lon,
                blLat = corners[3].lat, blLon = corners[3].lon,
            ),
        )
    }
    suspend fun updateOverlay(o: ImageOverlayEntity) = dao.updateOverlay(o)
    suspend fun deleteOverlay(o: ImageOverlayEntity) {
        // The database row goes before the file. The file delete's result is ignored.
        dao.deleteOverlay(o)
        withContext(Dispatchers.IO) { File(o.filePath).delete() }
    }

    // ─── Workspaces ────────────────────────────────────────────────────────────

    suspend fun saveWorkspace(name: String, configJson: String): Long =
        dao.insertWorkspace(WorkspaceEntity(name = name, configJson = configJson))
    suspend fun deleteWorkspace(w: WorkspaceEntity) = dao.deleteWorkspace(w)

    private fun displayName(uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()

    companion object {
        const val DEFAULT_FOLDER = "My places"
        /** Folder that new planned routes from [savePlan] are grouped in. */
        const val PLANNED_FOLDER = "Planned routes"
        const val OVERLAY_DIR = "overlays"
        const val DEFAULT_COLOR = "#FF8A00"
        /** Default color for a new placemark of [type]. */
        fun colorFor(type: PlaceType): String = when (type) {
            PlaceType.WAYPOINT -> "#FF3B30"
            PlaceType.ROUTE -> "#2962FF"
            PlaceType.AREA -> "#34C759"
            PlaceType.TRACK -> "#FF8A00"
        }
    }
}
