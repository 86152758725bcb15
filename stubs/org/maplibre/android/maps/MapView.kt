// Stand-in for MapLibre Android's map view (org.maplibre.android.maps.MapView, MapLibreMap, Projection,
// UiSettings). MapLibre draws with native code that does not load under Robolectric; this view draws
// nothing and keeps what the app sets: camera, style, sources, layers and listeners. Taps, long presses
// and drags on it reach the app's listeners through a plain Web Mercator projection.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import org.maplibre.android.location.LocationComponent
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Geometry
import org.maplibre.geojson.GeometryCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.MultiLineString
import org.maplibre.geojson.MultiPoint
import org.maplibre.geojson.MultiPolygon
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/** The map view; it hands out one [MapLibreMap] and turns touches into clicks and camera moves. */
class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    var lifecycleState: String = "new"
        private set

    fun onCreate(savedInstanceState: Bundle?) { lifecycleState = "created" }
    fun onStart() { lifecycleState = "started" }
    fun onResume() { lifecycleState = "resumed" }
    fun onPause() { lifecycleState = "paused" }
    fun onStop() { lifecycleState = "stopped" }
    fun onDestroy() { lifecycleState = "destroyed" }

    /** The map is ready at once: there is no renderer to wait for. */
    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            map.click(map.projection.fromScreenLocation(PointF(e.x, e.y)), long = false)
            return true
        }
        override fun onLongPress(e: MotionEvent) {
            map.click(map.projection.fromScreenLocation(PointF(e.x, e.y)), long = true)
        }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (!map.uiSettings.isScrollGesturesEnabled) return false
            map.scrollBy(dx, dy)
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = gestures.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP) map.gestureEnded()
        return handled || super.onTouchEvent(event)
    }
}

/** Compass, logo, attribution and gesture switches. */
class UiSettings {
    var isCompassEnabled = true
    var compassGravity = 0
    var compassMargins = intArrayOf(0, 0, 0, 0)
        private set
    var isLogoEnabled = true
    var attributionGravity = 0
    var isRotateGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isTiltGesturesEnabled = true

    fun setCompassMargins(left: Int, top: Int, right: Int, bottom: Int) {
        compassMargins = intArrayOf(left, top, right, bottom)
    }
}

/** Screen ↔ map conversion in Web Mercator with MapLibre's 512-px tiles, rotated by the bearing. */
class Projection internal constructor(private val map: MapLibreMap) {
    private val view get() = map.view
    private val density get() = view.resources.displayMetrics.density.toDouble()
    val widthPx: Double get() = view.width.takeIf { it > 0 }?.toDouble() ?: view.resources.displayMetrics.widthPixels.toDouble()
    val heightPx: Double get() = view.height.takeIf { it > 0 }?.toDouble() ?: view.resources.displayMetrics.heightPixels.toDouble()
    val tileSizePx: Double get() = 512.0 * density

    private fun world() = tileSizePx * 2.0.pow(map.cameraPosition.zoom)
    private fun rad() = Math.toRadians(map.cameraPosition.bearing)

    fun toScreenLocation(p: LatLng): PointF {
        val w = world()
        val c = map.cameraPosition.target ?: LatLng()
        val dx = ((p.longitude - c.longitude) / 360.0) * w
        val dy = (CameraUpdateFactory.mercY(p.latitude) - CameraUpdateFactory.mercY(c.latitude)) * w
        val b = rad()
        val x = dx * cos(b) + dy * sin(b)
        val y = -dx * sin(b) + dy * cos(b)
        return PointF((x + widthPx / 2).toFloat(), (y + heightPx / 2).toFloat())
    }

    fun fromScreenLocation(s: PointF): LatLng {
        val w = world()
        val c = map.cameraPosition.target ?: LatLng()
        val x = s.x - widthPx / 2
        val y = s.y - heightPx / 2
        val b = rad()
        val dx = x * cos(b) - y * sin(b)
        val dy = x * sin(b) + y * cos(b)
        val lon = c.longitude + dx / w * 360.0
        val lat = CameraUpdateFactory.unMercY(CameraUpdateFactory.mercY(c.latitude) + dy / w)
        return LatLng(lat, lon)
    }

    val visibleRegion: VisibleRegion
        get() {
            val fl = fromScreenLocation(PointF(0f, 0f))
            val fr = fromScreenLocation(PointF(widthPx.toFloat(), 0f))
            val nl = fromScreenLocation(PointF(0f, heightPx.toFloat()))
            val nr = fromScreenLocation(PointF(widthPx.toFloat(), heightPx.toFloat()))
            val bounds = LatLngBounds.Builder().includes(listOf(fl, fr, nl, nr)).build()
            return VisibleRegion(fl, fr, nl, nr, bounds)
        }

    fun getMetersPerPixelAtLatitude(lat: Double): Double =
        cos(Math.toRadians(lat)) * 2 * PI * 6378137.0 / world()
}

/** The map: camera, style and listeners, kept as set; camera changes notify the listeners at once. */
class MapLibreMap internal constructor(internal val view: MapView) {
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng): Boolean }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnCameraMoveListener { fun onCameraMove() }

    val uiSettings = UiSettings()
    val projection = Projection(this)
    val locationComponent: LocationComponent by lazy { LocationComponent(this, view.context) }

    private var camera = CameraPosition.DEFAULT
    private var moved = false
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()
    private val moveListeners = mutableListOf<OnCameraMoveListener>()

    /** The loaded style, or null while none has loaded. */
    var style: Style? = null
        private set

    /** The last style that failed to load, with the reason. */
    var styleError: String? = null
        private set

    var cameraPosition: CameraPosition
        get() = camera
        set(value) = moveCamera(CameraUpdateFactory.newCameraPosition(value))

    fun addOnMapClickListener(l: OnMapClickListener) { clickListeners += l }
    fun removeOnMapClickListener(l: OnMapClickListener) { clickListeners -= l }
    fun addOnMapLongClickListener(l: OnMapLongClickListener) { longClickListeners += l }
    fun addOnCameraIdleListener(l: OnCameraIdleListener) { idleListeners += l }
    fun addOnCameraMoveListener(l: OnCameraMoveListener) { moveListeners += l }

    /**
     * Loads the style the builder names (file, asset, loopback or remote URL, or JSON). Local styles
     * load at once; remote ones on a worker thread, delivered on the main thread as MapLibre does.
     */
    @JvmOverloads
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded? = null) {
        style = null
        val uri = builder.uri
        val deliver = { json: String? ->
            val s = json?.let { runCatching { Style.parse(uri, it) }.getOrNull() }
            if (s == null) {
                styleError = "Failed to load style ${uri ?: "JSON"}"
            } else {
                style = s
                styleError = null
                callback?.onStyleLoaded(s)
            }
        }
        when {
            builder.json != null -> deliver(builder.json)
            uri == null -> deliver(null)
            uri.startsWith("http") && !uri.startsWith("http://127.0.0.1") -> {
                val main = android.os.Handler(android.os.Looper.getMainLooper())
                Thread { val t = org.maplibre.android.Resources.text(view.context, uri); main.post { deliver(t) } }.start()
            }
            else -> deliver(org.maplibre.android.Resources.text(view.context, uri))
        }
    }

    fun moveCamera(update: CameraUpdate) {
        camera = update.getCameraPosition(this) ?: return
        moveListeners.toList().forEach { it.onCameraMove() }
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    /** Animations end at once: there are no frames to draw. */
    @JvmOverloads
    fun animateCamera(update: CameraUpdate, durationMs: Int = 300) = moveCamera(update)

    @JvmOverloads
    fun easeCamera(update: CameraUpdate, durationMs: Int = 300) = moveCamera(update)

    fun resetNorth() = moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(camera).bearing(0.0).build()))

    /**
     * Features of the named layers' GeoJSON sources under [box] (screen px): points inside it, lines
     * passing through it, polygons covering its centre. As in MapLibre, the topmost layer's come
     * first, each once, and a layer answers only what it draws (see [draws]).
     */
    fun queryRenderedFeatures(box: RectF, vararg layerIds: String): List<Feature> {
        val s = style ?: return emptyList()
        val cx = box.centerX(); val cy = box.centerY()
        val r = maxOf(box.width(), box.height()) / 2
        // A group's layers share one source: each source's GeoJSON is read once.
        val parsed = mutableMapOf<String, List<Feature>>()
        return s.layers.filter { it.id in layerIds }.asReversed().flatMap { layer ->
            val id = layer.sourceId ?: return@flatMap emptyList()
            val features = parsed.getOrPut(id) {
                val json = (s.getSource(id) as? GeoJsonSource)?.geoJson
                json?.let { runCatching { FeatureCollection.fromJson(it).features().orEmpty() }.getOrNull() }.orEmpty()
            }
            features.filter { f -> draws(layer, f) && f.geometry()?.let { hits(it, cx, cy, r) } == true }
        }.distinct()
    }

    /** A circle layer draws points, a line layer the other shapes, a fill layer polygons; a filter
     *  `["has", key]` keeps only features with that property. */
    private fun draws(layer: Layer, f: Feature): Boolean {
        val g = f.geometry()
        val has = (layer.properties["filter"] as? JsonArray)?.takeIf { it.size == 2 && (it[0] as? JsonPrimitive)?.content == "has" }
        return when (layer.type) {
            "circle" -> g is Point || g is MultiPoint
            "line" -> g !is Point && g !is MultiPoint
            "fill" -> g is Polygon || g is MultiPolygon
            else -> true
        } && (has == null || f.hasProperty((has[1] as? JsonPrimitive)?.content))
    }

    private fun screen(p: Point) = projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))

    private fun hits(g: Geometry, cx: Float, cy: Float, r: Float): Boolean = when (g) {
        is Point -> screen(g).let { hypot((it.x - cx).toDouble(), (it.y - cy).toDouble()) <= r }
        is MultiPoint -> g.coordinates().any { hits(it, cx, cy, r) }
        is LineString -> near(g.coordinates(), cx, cy, r)
        is MultiLineString -> g.coordinates().any { near(it, cx, cy, r) }
        is Polygon -> polygonHit(g.coordinates(), cx, cy, r)
        is MultiPolygon -> g.coordinates().any { polygonHit(it, cx, cy, r) }
        is GeometryCollection -> g.geometries().any { hits(it, cx, cy, r) }
        else -> false
    }

    private fun polygonHit(rings: List<List<Point>>, cx: Float, cy: Float, r: Float): Boolean {
        if (rings.any { near(it, cx, cy, r) }) return true
        val outer = rings.firstOrNull()?.map(::screen) ?: return false
        var inside = false
        var j = outer.size - 1
        for (i in outer.indices) {
            val a = outer[i]; val b = outer[j]
            if ((a.y > cy) != (b.y > cy) && cx < (b.x - a.x) * (cy - a.y) / (b.y - a.y) + a.x) inside = !inside
            j = i
        }
        return inside
    }

    private fun near(line: List<Point>, cx: Float, cy: Float, r: Float): Boolean {
        val pts = line.map(::screen)
        if (pts.size == 1) return hypot((pts[0].x - cx).toDouble(), (pts[0].y - cy).toDouble()) <= r
        return pts.zipWithNext().any { (a, b) ->
            val vx = b.x - a.x; val vy = b.y - a.y
            val len2 = vx * vx + vy * vy
            val t = if (len2 == 0f) 0f else (((cx - a.x) * vx + (cy - a.y) * vy) / len2).coerceIn(0f, 1f)
            hypot((a.x + t * vx - cx).toDouble(), (a.y + t * vy - cy).toDouble()) <= r
        }
    }

    internal fun click(p: LatLng, long: Boolean) {
        if (long) longClickListeners.toList().any { it.onMapLongClick(p) }
        else clickListeners.toList().any { it.onMapClick(p) }
    }

    /** A drag pans the camera and, as in MapLibre, ends camera tracking. */
    internal fun scrollBy(dx: Float, dy: Float) {
        locationComponent.dismissTracking()
        val c = projection.fromScreenLocation(PointF((projection.widthPx / 2 + dx).toFloat(), (projection.heightPx / 2 + dy).toFloat()))
        camera = CameraPosition.Builder(camera).target(c).build()
        moved = true
        moveListeners.toList().forEach { it.onCameraMove() }
    }

    internal fun gestureEnded() {
        if (moved) idleListeners.toList().forEach { it.onCameraIdle() }
        moved = false
    }

    internal fun follow(p: LatLng, bearing: Double?) {
        if (locationComponent.cameraMode == CameraMode.NONE) return
        moveCamera(CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder(camera).target(p).apply { bearing?.let { bearing(it) } }.build(),
        ))
    }
}
