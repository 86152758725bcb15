/*
 * Holds the map content the caller wants, which is GeoJSON per group, runtime raster tile layers,
 * image overlays and a deferred camera move, so it can be pushed into whichever MapLibre style is
 * current. The setters record the value first and touch the style only when it is fully loaded.
 * onStyleLoaded replays everything recorded onto a new style and then performs any camera move
 * that moveTo deferred. Assigning a style bumps the Compose-observable styleVersion. Camera,
 * projection, hit-testing and location helpers return null or do nothing while no map is held.
 */
package com.peldafen.sora.ui.mapcore

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PointF
import android.graphics.RectF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.core.content.ContextCompat
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.maps.MapStyleBuilder
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.LatLngQuad
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.OnCameraTrackingChangedListener
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.ImageSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet
import org.maplibre.geojson.Feature

class ParaMapController {
    internal var map: MapLibreMap? = null

    internal var style: Style? = null
        set(value) {
            field = value
            // Compose readers of styleVersion recompose on every assignment, including assigning
            // null.
            styleVersion++
        }
    internal var styleToken: Int = 0
    var styleVersion by mutableIntStateOf(0)
        private set

    /**
     * Last GeoJSON per group, kept so onStyleLoaded can replay it onto a new style.
     */
    private val groupData = mutableMapOf<MapStyleBuilder.Group, String>()
    /**
     * A null entry records a cleared raster; replaying it only removes the rt- layer and source.
     */
    private val rasters = mutableMapOf<String, RuntimeRaster?>()
    private var images: List<ImageOverlay> = emptyList()
    /**
     * Target, zoom and bearing requested before the map and style were ready. A later request
     * overwrites an earlier one.
     */
    private var pendingCamera: Triple<GeoPoint, Double?, Double?>? = null
    /**
     * Map on which the tracking-dismissed listener is registered, so it is added once per map
     * instance.
     */
    private var trackingListenerOn: MapLibreMap? = null
    internal var onFollowDismissed: (() -> Unit)? = null

    fun setGroup(group: MapStyleBuilder.Group, geoJson: String) {
        // Unchanged GeoJSON is not re-sent to the source.
        if (groupData[group] == geoJson) return
        groupData[group] = geoJson
        val s = style ?: return
        // Before the style loads, the data waits in groupData for onStyleLoaded.
        if (!s.isFullyLoaded) return
        runCatching {
            (s.getSource(group.sourceId) as? GeoJsonSource)?.setGeoJson(geoJson)
        }
    }

    /**
     * Runs block only against a fully loaded style and swallows any exception it throws.
     */
    private fun live(block: (Style) -> Unit) {
        val s = style ?: return
        if (!s.isFullyLoaded) return
        runCatching { block(s) }
    }

    fun setRuntimeRaster(id: String, raster: RuntimeRaster?) {
        // The containsKey check separates "never set" from a stored null. Without it, a first call
        // with null would match the missing entry and return before recording or removing
        // anything.
        if (rasters.containsKey(id) && rasters[id] == raster) return
        rasters[id] = raster
        live { s -> applyRaster(s, id, raster) }
    }

    fun setImageOverlays(list: List<ImageOverlay>) {
        // The previous list is kept so its layers and sources are removed before the new list is
        // added. For example, going from overlays a, b to just b removes img-a and img-b, then
        // re-adds img-b.
        val old = images
        images = list
        live { s ->
            old.forEach { s.removeLayer("img-${it.id}"); s.removeSource("img-${it.id}") }
            list.forEach { applyImage(s, it) }
        }
    }

    /** Re-applies stored groups, rasters, images and any pending camera move to a freshly loaded style. */
    internal fun onStyleLoaded(s: Style) {
        style = s
        // Each item is wrapped in its own runCatching, so one failing source or layer does not
        // stop the rest from being replayed.
        groupData.forEach { (g, data) ->
            runCatching { (s.getSource(g.sourceId) as? GeoJsonSource)?.setGeoJson(data) }
        }
        rasters.forEach { (id, r) -> runCatching { applyRaster(s, id, r) } }
        images.forEach { img -> runCatching { applyImage(s, img) } }
        // The deferred move is applied without animation after the content, then cleared.
        pendingCamera?.let { (p, z, b) ->
            moveTo(p, z, b, animate = false)
            pendingCamera = null
        }
    }

    private fun applyRaster(s: Style, id: String, r: RuntimeRaster?) {
        val layerId = "rt-$id"
        // Removing any earlier rt- layer and source first makes repeated calls replace rather than
        // duplicate. A null raster leaves them removed.
        s.removeLayer(layerId)
        s.removeSource(layerId)
        if (r == null) return
        // The template is the tile URL pattern; maxZoom caps the zoom at which tiles are
        // requested.
        val tiles = TileSet("2.1.0", r.template).apply { setMaxZoom(r.maxZoom.toFloat()) }
        s.addSource(RasterSource(layerId, tiles, r.tileSize))
        val layer = RasterLayer(layerId, layerId).withProperties(
            PropertyFactory.rasterOpacity(r.opacity),
            PropertyFactory.rasterFadeDuration(0f),
        )
        // Placed beneath the first group layer so group features draw over rasters. Without that
        // layer, it goes on top.
        if (s.getLayer(MapStyleBuilder.FIRST_GROUP_LAYER) != null) s.addLayerBelow(layer, MapStyleBuilder.FIRST_GROUP_LAYER)
        else s.addLayer(layer)
    }

    private fun applyImage(s: Style, o: ImageOverlay) {
        val layerId = "img-${o.id}"
        s.removeLayer(layerId)
        s.removeSource(layerId)
        // LatLngQuad takes the corners clockwise from top-left.
        val quad = LatLngQuad(
            o.topLeft.ll(), o.topRight.ll(), o.bottomRight.ll(), o.bottomLeft.ll()
        )
        s.addSource(ImageSource(layerId, quad, o.bitmap))
        val layer = RasterLayer(layerId, layerId)
            .withProperties(PropertyFactory.rasterOpacity(o.opacity))
        if (s.getLayer(MapStyleBuilder.FIRST_GROUP_LAYER) != null) s.addLayerBelow(layer, MapStyleBuilder.FIRST_GROUP_LAYER)
        else s.addLayer(layer)
    }

    fun moveTo(p: GeoPoint, zoom: Double? = null, bearing: Double? = null, animate: Boolean = true) {
        val m = map
        // Without a map or a fully loaded style, the move is stored for onStyleLoaded instead.
        if (m == null || style == null || style?.isFullyLoaded != true) {
            pendingCamera = Triple(p, zoom, bearing)
            return
        }
        // Starting from the current position keeps the current zoom, bearing and tilt wherever an
        // argument is null.
        val pos = m.cameraPosition.run {
            CameraPosition.Builder(this).target(p.ll()).apply {
                zoom?.let { zoom(it) }; bearing?.let { bearing(it) }
            }.build()
        }
        val update = CameraUpdateFactory.newCameraPosition(pos)
        // Animated moves last 600 ms.
        if (animate) m.animateCamera(update, 600) else m.moveCamera(update)
    }

    /** Moves at once to [lon], [lat] at [zoom] (kept for when the style has loaded, as in [moveTo]). */
    fun jumpTo(lon: Double, lat: Double, zoom: Double) = moveTo(GeoPoint(lat, lon), zoom, animate = false)

    /** Map position ↔ map-view pixel for the current camera; null while there is no map. */
    val projection: ScreenProjection? get() = map?.let(::ScreenProjection)

    /**
     * Reads the map's projection on every call, so results follow the camera at that moment.
     */
    class ScreenProjection internal constructor(private val map: MapLibreMap) {
        /** Pixel of the map view at [p]. */
        fun toGlobalScreen(p: GeoPoint): Offset = map.projection.toScreenLocation(p.ll()).let { Offset(it.x, it.y) }
    }

    /** Map position under the map-view pixel [screen]; null while there is no map. */
    fun toGlobal(screen: Offset): GeoPoint? =
        map?.projection?.fromScreenLocation(PointF(screen.x, screen.y))?.let { GeoPoint(it.latitude, it.longitude) }

    fun fit(points: List<GeoPoint>, paddingPx: Int = 120) {
        val m = map ?: return
        // Two or more points ease to their bounds with paddingPx margin over 600 ms, and any
        // exception is swallowed. One point moves to it at zoom 15. An empty list does nothing.
        when {
            points.size >= 2 -> {
                val b = LatLngBounds.Builder().also { bb -> points.forEach { bb.include(it.ll()) } }.build()
                runCatching { m.easeCamera(CameraUpdateFactory.newLatLngBounds(b, paddingPx), 600) }
            }
            points.isNotEmpty() -> moveTo(points.first(), zoom = 15.0)
        }
    }

    fun camera(): CameraInfo? {
        val m = map ?: return null
        val pos = m.cameraPosition
        // A camera with no target yields null.
        val t = pos.target ?: return null
        // North, south, east and west come from the bounds of the visible region.
        val vr = m.projection.visibleRegion.latLngBounds
        return CameraInfo(
            center = GeoPoint(t.latitude, t.longitude),
            zoom = pos.zoom,
            bearing = pos.bearing,
            north = vr.latitudeNorth,
            south = vr.latitudeSouth,
            east = vr.longitudeEast,
            west = vr.longitudeWest,
        )
    }

    fun resetNorth() {
        map?.resetNorth()
    }

    fun featureAt(
        p: GeoPoint,
        group: MapStyleBuilder.Group,
        radiusPx: Float = 28f,
    ): Feature? {
        val m = map ?: return null
        val s = style ?: return null
        if (!s.isFullyLoaded) return null
        val screen = m.projection.toScreenLocation(p.ll())
        // The hit box is a square around the point's pixel. For example, the default 28 gives
        // 56×56 px.
        val box = RectF(
            screen.x - radiusPx, screen.y - radiusPx,
            screen.x + radiusPx, screen.y + radiusPx,
        )
        // Only the group's four layers, sourceId plus -circle, -line, -fill or -label, are
        // queried. The first hit is returned, or null if there is no hit or the query fails.
        val ids = listOf("circle", "line", "fill", "label")
            .map { group.sourceId + "-" + it }.toTypedArray()
        return runCatching { m.queryRenderedFeatures(box, *ids).firstOrNull() }.getOrNull()
    }

    internal fun applyLocation(context: Context, show: Boolean, orientation: String, follow: Boolean) {
        val m = map ?: return
        val s = style ?: return
        // Location changes wait for a loaded style, and errors are ignored.
        if (!s.isFullyLoaded) return
        runCatching { applyLocationTo(m, s, context, show, orientation, follow) }
    }

    private fun applyLocationTo(
        m: MapLibreMap, s: Style, context: Context,
        show: Boolean, orientation: String, follow: Boolean,
    ) {
        // Either fine or coarse permission is enough.
        val hasPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val comp = m.locationComponent
        // When hidden or not permitted, an activated component is disabled. The component is never
        // activated on this path.
        if (!show || !hasPerm) {
            if (comp.isLocationComponentActivated) comp.isLocationComponentEnabled = false
            return
        }
        // Activation happens once per component, bound to the current style.
        if (!comp.isLocationComponentActivated) {
            comp.activateLocationComponent(
                LocationComponentActivationOptions.builder(context, s)
                    .useDefaultLocationEngine(true)
                    .build()
            )
        }
        // Register the dismissal listener once per map instance.
        if (trackingListenerOn !== m) {
            trackingListenerOn = m
            comp.addOnCameraTrackingChangedListener(object : OnCameraTrackingChangedListener {
                override fun onCameraTrackingDismissed() {
                    onFollowDismissed?.invoke()
                }

                override fun onCameraTrackingChanged(currentMode: Int) {}
            })
        }
        comp.setLocationComponentEnabled(true)
        // "TRACK" shows the GPS puck; any other value shows the compass arrow.
        comp.renderMode = when (orientation) {
            "TRACK" -> RenderMode.GPS
            else -> RenderMode.COMPASS
        }
        // Without follow, the camera does not track. With follow, "COMPASS" gives
        // TRACKING_COMPASS, "TRACK" gives TRACKING_GPS, and anything else gives plain TRACKING.
        comp.cameraMode = if (!follow) CameraMode.NONE else when (orientation) {
            "COMPASS" -> CameraMode.TRACKING_COMPASS
            "TRACK" -> CameraMode.TRACKING_GPS
            else -> CameraMode.TRACKING
        }
    }

    /**
     * Null when there is no map, the component is not activated, there is no fix, or the lookup
     * throws.
     */
    fun myLocation(): GeoPoint? = runCatching {
        val comp = map?.locationComponent?.takeIf { it.isLocationComponentActivated }
        comp?.lastKnownLocation?.let { GeoPoint(it.latitude, it.longitude) }
    }.getOrNull()
}
