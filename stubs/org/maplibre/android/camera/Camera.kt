// Stand-in for MapLibre Android's camera types (org.maplibre.android.camera): CameraPosition, CameraUpdate
// and CameraUpdateFactory, computed in plain Web Mercator (the real renderer is native code that does
// not load here).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

/** Where the camera looks: target, zoom, bearing (degrees clockwise from north) and tilt. */
data class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val tilt: Double,
    @JvmField val bearing: Double,
) {
    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0

        constructor(from: CameraPosition) : this() {
            target = from.target; zoom = from.zoom; tilt = from.tilt; bearing = from.bearing
        }

        fun target(t: LatLng?): Builder = apply { target = t }
        fun zoom(z: Double): Builder = apply { zoom = z }
        fun tilt(t: Double): Builder = apply { tilt = t }
        fun bearing(b: Double): Builder = apply { bearing = b }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }

    companion object {
        @JvmField val DEFAULT = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
    }
}

/** A camera change, resolved against the map it is applied to. */
fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition?
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    @JvmStatic
    fun newLatLng(target: LatLng) = CameraUpdate { m -> CameraPosition.Builder(m.cameraPosition).target(target).build() }

    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Double) =
        CameraUpdate { m -> CameraPosition.Builder(m.cameraPosition).target(target).zoom(zoom).build() }

    @JvmStatic
    fun zoomTo(zoom: Double) = CameraUpdate { m -> CameraPosition.Builder(m.cameraPosition).zoom(zoom).build() }

    /** Fits [bounds] into the view less [padding] px on each side, north up, as MapLibre does. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { m ->
        val w = (m.projection.widthPx - 2 * padding).coerceAtLeast(1.0)
        val h = (m.projection.heightPx - 2 * padding).coerceAtLeast(1.0)
        val dx = abs(bounds.longitudeEast - bounds.longitudeWest) / 360.0
        val dy = abs(mercY(bounds.latitudeSouth) - mercY(bounds.latitudeNorth))
        val world = m.projection.tileSizePx
        val zoom = min(
            if (dx > 0) log2(w / (dx * world)) else 22.0,
            if (dy > 0) log2(h / (dy * world)) else 22.0,
        ).coerceIn(0.0, 22.0)
        val center = LatLng(unMercY((mercY(bounds.latitudeSouth) + mercY(bounds.latitudeNorth)) / 2), bounds.center.longitude)
        CameraPosition(center, zoom, 0.0, 0.0)
    }

    internal fun mercY(lat: Double): Double {
        val r = Math.toRadians(lat.coerceIn(-85.05112878, 85.05112878))
        return (1 - ln(tan(r) + 1 / kotlin.math.cos(r)) / PI) / 2
    }

    internal fun unMercY(y: Double): Double = Math.toDegrees(kotlin.math.atan(kotlin.math.sinh(PI * (1 - 2 * y))))
}
