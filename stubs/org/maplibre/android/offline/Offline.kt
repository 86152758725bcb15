// Stand-in for MapLibre Android's offline manager and regions (org.maplibre.android.offline). The real
// engine is native code that does not load here. This one keeps the regions the app creates (in
// memory, per application), and while a region is active it downloads what the real engine would:
// the region's style, the TileJSON its sources name, and every tile of those sources inside the
// region for its zoom range, reporting progress and errors to the region's observer on the main thread.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import org.maplibre.android.Resources
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.geojson.Geometry
import org.maplibre.geojson.GeometryCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.MultiLineString
import org.maplibre.geojson.MultiPoint
import org.maplibre.geojson.MultiPolygon
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

interface OfflineRegionDefinition {
    val styleURL: String?
    val bounds: LatLngBounds?
    val minZoom: Double
    val maxZoom: Double
    val pixelRatio: Float
    val type: String
}

class OfflineTilePyramidRegionDefinition(
    override val styleURL: String?,
    override val bounds: LatLngBounds?,
    override val minZoom: Double,
    override val maxZoom: Double,
    override val pixelRatio: Float,
) : OfflineRegionDefinition {
    override val type: String get() = "tileregion"
}

class OfflineGeometryRegionDefinition(
    override val styleURL: String?,
    val geometry: Geometry?,
    override val minZoom: Double,
    override val maxZoom: Double,
    override val pixelRatio: Float,
) : OfflineRegionDefinition {
    override val type: String get() = "shaperegion"
    override val bounds: LatLngBounds?
        get() = geometry?.let { g -> boxes(g).takeIf { it.isNotEmpty() } }?.let { bs ->
            LatLngBounds.from(bs.maxOf { it[3] }, bs.maxOf { it[2] }, bs.minOf { it[1] }, bs.minOf { it[0] })
        }
}

/** [w, s, e, n] of each part of a geometry (each polygon, line or point). */
internal fun boxes(g: Geometry): List<DoubleArray> {
    fun box(ps: List<Point>) = doubleArrayOf(
        ps.minOf { it.longitude() }, ps.minOf { it.latitude() }, ps.maxOf { it.longitude() }, ps.maxOf { it.latitude() },
    )
    return when (g) {
        is Point -> listOf(box(listOf(g)))
        is MultiPoint -> listOf(box(g.coordinates()))
        is LineString -> listOf(box(g.coordinates()))
        is MultiLineString -> g.coordinates().map(::box)
        is Polygon -> listOf(box(g.coordinates().flatten()))
        is MultiPolygon -> g.coordinates().map { box(it.flatten()) }
        is GeometryCollection -> g.geometries().flatMap(::boxes)
        else -> emptyList()
    }.filter { it.all(Double::isFinite) }
}

class OfflineRegionError(val reason: String, val message: String) {
    companion object {
        const val REASON_SUCCESS = "REASON_SUCCESS"
        const val REASON_NOT_FOUND = "REASON_NOT_FOUND"
        const val REASON_SERVER = "REASON_SERVER"
        const val REASON_CONNECTION = "REASON_CONNECTION"
        const val REASON_OTHER = "REASON_OTHER"
    }
}

class OfflineRegionStatus(
    val downloadState: Int,
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val completedTileCount: Long,
    val requiredResourceCount: Long,
    val isRequiredResourceCountPrecise: Boolean,
) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}

class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    val id: Long,
    val definition: OfflineRegionDefinition,
    val metadata: ByteArray,
) {
    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String?)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var observer: OfflineRegionObserver? = null
    @Volatile private var worker: Thread? = null

    /** Resources fetched so far (URL → bytes), kept across pauses so a resume continues. */
    private val done = ConcurrentHashMap<String, Long>()
    @Volatile private var required = 1L
    @Volatile private var precise = false
    @Volatile private var deleted = false

    /** Setting [STATE_ACTIVE] starts (or resumes) the download; [STATE_INACTIVE] pauses it. */
    @Volatile
    var downloadState: Int = STATE_INACTIVE
        set(value) {
            field = value
            if (value == STATE_ACTIVE && !deleted && worker?.isAlive != true) {
                worker = Thread({ download() }, "offline-region-$id").apply { isDaemon = true; start() }
            }
        }

    fun setObserver(o: OfflineRegionObserver?) { observer = o }

    /**
     * The status is computed and handed to the callback at once on the calling thread, while the
     * real region asks the native engine and answers later on the main thread.
     */
    fun getStatus(callback: OfflineRegionStatusCallback) = callback.onStatus(status())

    /**
     * Deleting here only drops the region from the manager's in-memory map and stops its worker
     * thread; real MapLibre also removes the region from its offline database on disk.
     */
    fun delete(callback: OfflineRegionDeleteCallback) {
        deleted = true
        // A deleted region reports nothing more, not even statuses already on their way.
        observer = null
        downloadState = STATE_INACTIVE
        manager.remove(id)
        callback.onDelete()
    }

    private fun status(): OfflineRegionStatus {
        val tiles = done.keys.count { it != definition.styleURL }.toLong()
        return OfflineRegionStatus(downloadState, done.size.toLong(), done.values.sum(), tiles, required, precise)
    }

    private fun report() {
        val s = status()
        main.post { observer?.onStatusChanged(s) }
    }

    private fun error(reason: String, message: String) {
        val e = OfflineRegionError(reason, message)
        main.post { observer?.onError(e) }
    }

    private fun active() = downloadState == STATE_ACTIVE && !deleted

    private fun download() {
        val styleUrl = definition.styleURL ?: return error(OfflineRegionError.REASON_OTHER, "No style URL")
        val styleJson = Resources.text(manager.context, styleUrl)
            ?: return error(OfflineRegionError.REASON_CONNECTION, "Couldn't load style $styleUrl")
        val urls = runCatching { plan(styleJson) }.getOrElse {
            return error(OfflineRegionError.REASON_OTHER, "Unreadable style: ${it.message}")
        }
        required = 1L + urls.size
        precise = true
        done[styleUrl] = styleJson.length.toLong()
        report()
        for (url in urls) {
            if (!active()) return
            if (done.containsKey(url)) continue
            val answer = runCatching { Resources.fetch(manager.context, url) }.getOrNull()
            when {
                answer == null -> error(OfflineRegionError.REASON_CONNECTION, "Couldn't reach $url")
                answer.code in 200..299 -> done[url] = answer.body?.size?.toLong() ?: 0L
                // Tiles that don't exist count as done, as in MapLibre.
                answer.code == 404 -> { done[url] = 0L; error(OfflineRegionError.REASON_NOT_FOUND, "Not found: $url") }
                else -> error(OfflineRegionError.REASON_SERVER, "HTTP ${answer.code} for $url")
            }
            report()
        }
        report()
    }

    /** TileJSON and tile URLs of every tiled source of the style inside the region. */
    private fun plan(styleJson: String): List<String> {
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
        val sources = json.parseToJsonElement(styleJson).jsonObject["sources"] as? JsonObject ?: return emptyList()
        val boxes = (definition as? OfflineGeometryRegionDefinition)?.geometry?.let(::boxes)
            ?: definition.bounds?.let { listOf(doubleArrayOf(it.longitudeWest, it.latitudeSouth, it.longitudeEast, it.latitudeNorth)) }
            ?: emptyList()
        val out = LinkedHashSet<String>()
        for ((_, el) in sources) {
            var src = el as? JsonObject ?: continue
            val url = (src["url"] as? JsonPrimitive)?.contentOrNull
            if (src["tiles"] == null && url != null && url.startsWith("http")) {
                out += url
                val tileJson = Resources.text(manager.context, url) ?: continue
                src = runCatching { json.parseToJsonElement(tileJson).jsonObject }.getOrNull() ?: continue
            }
            val templates = (src["tiles"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: continue
            val template = templates.firstOrNull() ?: continue
            val minZ = maxOf(ceil(definition.minZoom).toInt(), (src["minzoom"] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 0)
            val maxZ = minOf(floor(definition.maxZoom).toInt(), (src["maxzoom"] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 22)
            for (z in minZ..maxZ) for (b in boxes) {
                val (x0, y1) = tile(b[0], b[1], z)
                val (x1, y0) = tile(b[2], b[3], z)
                for (x in x0..x1) for (y in y0..y1) {
                    out += template.replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")
                }
            }
        }
        return out.toList()
    }

    private fun tile(lon: Double, lat: Double, z: Int): Pair<Int, Int> {
        val n = 1 shl z
        val r = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
        val x = floor((lon + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
        val y = floor((1 - ln(tan(r) + 1 / kotlin.math.cos(r)) / PI) / 2 * n).toInt().coerceIn(0, n - 1)
        return x to y
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
    }
}

/** Keeps the offline regions of one application and the ambient cache limit. */
class OfflineManager private constructor(internal val context: Context) {
    interface FileSourceCallback {
        fun onSuccess()
        fun onError(message: String)
    }

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    /**
     * Regions live only in this map for the life of the process, so a new process lists none. Real
     * MapLibre keeps them in its offline database, where regions created in earlier runs are still
     * listed.
     */
    private val regions = linkedMapOf<Long, OfflineRegion>()
    private var nextId = 1L

    var maximumAmbientCacheSize: Long = 50L * 1024 * 1024
        private set

    /**
     * Only the field changes and the callback fires at once. The real manager passes the limit to
     * its native file source and calls back asynchronously.
     */
    fun setMaximumAmbientCacheSize(size: Long, callback: FileSourceCallback?) {
        maximumAmbientCacheSize = size
        callback?.onSuccess()
    }

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        callback.onList(synchronized(regions) { regions.values.toTypedArray() })
    }

    /**
     * Creation and the callback happen synchronously on the calling thread. The real manager
     * creates the region through native code and posts onCreate to the main thread.
     */
    fun createOfflineRegion(definition: OfflineRegionDefinition, metadata: ByteArray, callback: CreateOfflineRegionCallback) {
        val region = synchronized(regions) { OfflineRegion(this, nextId++, definition, metadata).also { regions[it.id] = it } }
        callback.onCreate(region)
    }

    internal fun remove(id: Long) {
        synchronized(regions) { regions.remove(id) }
    }

    companion object {
        @Volatile private var instance: OfflineManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: OfflineManager(app).also { instance = it }
        }
    }
}
