// Stand-in for MapLibre Android's location component (org.maplibre.android.location): the real one
// draws the user's position with the native renderer, which does not load here. This one keeps its
// switches and modes, takes fixes from the platform LocationManager (its default engine), and moves
// the camera while a tracking camera mode is on.
package org.maplibre.android.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

interface OnCameraTrackingChangedListener {
    fun onCameraTrackingDismissed()
    fun onCameraTrackingChanged(currentMode: Int)
}

class LocationComponentActivationOptions private constructor(
    val context: Context,
    val style: Style,
    val useDefaultLocationEngine: Boolean,
) {
    class Builder internal constructor(private val context: Context, private val style: Style) {
        private var useDefault = true
        fun useDefaultLocationEngine(use: Boolean): Builder = apply { useDefault = use }
        fun build() = LocationComponentActivationOptions(context, style, useDefault)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style) = Builder(context, style)
    }
}

class LocationComponent internal constructor(private val map: MapLibreMap, private val context: Context) {
    private val trackingListeners = mutableListOf<OnCameraTrackingChangedListener>()
    private var engine: LocationListener? = null

    var isLocationComponentActivated = false
        private set

    /**
     * Unlike MapLibre, which throws LocationComponentNotInitializedException when the component is
     * enabled, its camera mode set or a location forced before activateLocationComponent, this
     * stub never checks activation.
     */
    var isLocationComponentEnabled = false

    /** The same switch as [isLocationComponentEnabled], in MapLibre's method form. */
    @JvmName("enableLocationComponent")
    fun setLocationComponentEnabled(enabled: Boolean) {
        isLocationComponentEnabled = enabled
    }

    var renderMode: Int = RenderMode.NORMAL

    var cameraMode: Int = CameraMode.NONE
        set(value) {
            field = value
            trackingListeners.toList().forEach { it.onCameraTrackingChanged(value) }
            lastKnownLocation?.let { follow(it) }
        }

    var lastKnownLocation: Location? = null
        private set

    @SuppressLint("MissingPermission")
    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        isLocationComponentActivated = true
        if (!options.useDefaultLocationEngine || engine != null) return
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        runCatching {
            lastKnownLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        }
        val listener = LocationListener { forceLocationUpdate(it) }
        runCatching {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
            engine = listener
        }
    }

    fun addOnCameraTrackingChangedListener(l: OnCameraTrackingChangedListener) { trackingListeners += l }

    fun forceLocationUpdate(location: Location?) {
        lastKnownLocation = location ?: return
        if (isLocationComponentEnabled) follow(location)
    }

    private fun follow(l: Location) {
        if (cameraMode == CameraMode.NONE || cameraMode == CameraMode.NONE_COMPASS || cameraMode == CameraMode.NONE_GPS) return
        val bearing = if (cameraMode == CameraMode.TRACKING_GPS && l.hasBearing()) l.bearing.toDouble() else null
        map.follow(LatLng(l.latitude, l.longitude), bearing)
    }

    /** A user pan ends tracking, as in MapLibre. */
    internal fun dismissTracking() {
        if (cameraMode == CameraMode.NONE) return
        cameraMode = CameraMode.NONE
        trackingListeners.toList().forEach { it.onCameraTrackingDismissed() }
    }
}
