// Stand-in for MapLibre Android's snapshotter (org.maplibre.android.snapshotter): the real one renders
// the style offscreen with native code that does not load here. This one loads the style, gives a
// bitmap of the asked size filled with the style's background colour, and projects positions onto it
// for the asked region as the real snapshot would.
package org.maplibre.android.snapshotter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.maplibre.android.Resources
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.Style
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow

class MapSnapshot internal constructor(
    val bitmap: Bitmap,
    private val center: LatLng,
    private val zoom: Double,
    private val pixelRatio: Float,
) {
    fun pixelForLatLng(p: LatLng): PointF {
        val world = 512.0 * 2.0.pow(zoom) * pixelRatio
        val x = (p.longitude - center.longitude) / 360.0 * world + bitmap.width / 2.0
        val y = (CameraUpdateFactory.mercY(p.latitude) - CameraUpdateFactory.mercY(center.latitude)) * world + bitmap.height / 2.0
        return PointF(x.toFloat(), y.toFloat())
    }
}

class MapSnapshotter(private val context: Context, private val options: Options) {
    fun interface SnapshotReadyCallback {
        fun onSnapshotReady(snapshot: MapSnapshot)
    }

    fun interface ErrorHandler {
        fun onError(error: String)
    }

    class Options(val width: Int, val height: Int) {
        var styleBuilder: Style.Builder? = null
            private set
        var region: LatLngBounds? = null
            private set
        var pixelRatio: Float = 1f
            private set
        var showLogo: Boolean = true
            private set

        fun withStyleBuilder(b: Style.Builder): Options = apply { styleBuilder = b }
        fun withRegion(r: LatLngBounds): Options = apply { region = r }
        fun withPixelRatio(r: Float): Options = apply { pixelRatio = r }
        fun withLogo(show: Boolean): Options = apply { showLogo = show }
    }

    @Volatile private var cancelled = false

    fun cancel() { cancelled = true }

    /**
     * Runs synchronously on the calling thread and draws no layers, labels, logo or attribution:
     * the bitmap is only the style's background colour, and showLogo is never read. The real
     * snapshotter renders the whole style offscreen and delivers the snapshot asynchronously.
     */
    fun start(callback: SnapshotReadyCallback, errorHandler: ErrorHandler?) {
        val b = options.styleBuilder
        val json = b?.json ?: b?.uri?.let { Resources.text(context, it) }
        if (json == null) {
            errorHandler?.onError("Failed to load style")
            return
        }
        val background = runCatching { backgroundColor(json) }.getOrNull() ?: Color.rgb(0xdf, 0xe7, 0xec)
        val w = (options.width * options.pixelRatio).toInt().coerceAtLeast(1)
        val h = (options.height * options.pixelRatio).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(background) }
        val r = options.region ?: LatLngBounds.from(85.0, 180.0, -85.0, -180.0)
        val dx = abs(r.longitudeEast - r.longitudeWest) / 360.0
        val dy = abs(CameraUpdateFactory.mercY(r.latitudeSouth) - CameraUpdateFactory.mercY(r.latitudeNorth))
        val zoom = min(
            if (dx > 0) log2(options.width / (dx * 512.0)) else 22.0,
            if (dy > 0) log2(options.height / (dy * 512.0)) else 22.0,
        )
        val center = LatLng(
            CameraUpdateFactory.unMercY((CameraUpdateFactory.mercY(r.latitudeSouth) + CameraUpdateFactory.mercY(r.latitudeNorth)) / 2),
            (r.longitudeEast + r.longitudeWest) / 2,
        )
        if (!cancelled) callback.onSnapshotReady(MapSnapshot(bitmap, center, zoom, options.pixelRatio))
    }

    private fun backgroundColor(json: String): Int? {
        val layers = Json.parseToJsonElement(json).jsonObject["layers"] as? JsonArray ?: return null
        val bg = layers.firstOrNull { (it as? JsonObject)?.get("type")?.let { t -> (t as? JsonPrimitive)?.contentOrNull } == "background" }
        val c = ((bg as? JsonObject)?.get("paint") as? JsonObject)?.get("background-color") as? JsonPrimitive ?: return null
        return Color.parseColor(c.contentOrNull ?: return null)
    }
}
