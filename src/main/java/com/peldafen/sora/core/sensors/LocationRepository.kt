package com.peldafen.sora.core.sensors

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.peldafen.sora.core.calc.EgmGrid
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.tasks.await

/**
 * Position, satellite status and the location switch, straight from the platform LocationManager
 * (GPS provider and its GNSS status callback). Every stream needs the location permission; without
 * it a stream completes without emitting.
 */
class LocationRepository(private val context: Context) {

    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Geoid heights for turning the receiver's ellipsoid height into MSL on phones that don't
     * report an MSL altitude themselves; null when the grid asset isn't shipped.
     */
    private val geoid: EgmGrid? by lazy {
        runCatching { context.assets.open(EgmGrid.ASSET).use { EgmGrid.read(it) } }.getOrNull()
    }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Whether the system location switch is on. */
    fun isLocationEnabled(): Boolean = LocationManagerCompat.isLocationEnabled(lm)

    /** The location switch now and on every change. */
    fun locationEnabledFlow(): Flow<Boolean> = callbackFlow {
        trySend(isLocationEnabled())
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { trySend(isLocationEnabled()) }
        }
        val filter = IntentFilter().apply {
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }
        // System broadcasts reach a non-exported receiver.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        awaitClose { context.unregisterReceiver(receiver) }
    }.distinctUntilChanged()

    /**
     * GPS fixes about once a second. When the GPS provider is switched off a [PositionData.EMPTY]
     * goes out, so collectors see the fix is gone.
     */
    fun positionFlow(intervalMillis: Long = 1_000L): Flow<PositionData> = callbackFlow {
        if (!hasPermission() || LocationManager.GPS_PROVIDER !in lm.allProviders) {
            close(); return@callbackFlow
        }
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) { trySend(location.toPositionData()) }
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) { trySend(PositionData.EMPTY) }
            @Deprecated("Still called before API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) = Unit
        }
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, 0f, listener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // The permission was revoked between the check and the request.
            close(e)
        }
        awaitClose { lm.removeUpdates(listener) }
    }

    /**
     * Satellite status from the GNSS engine; reports arrive while some client (usually
     * [positionFlow]) keeps the GPS running. Stopping the engine sends [GnssHealthData.EMPTY].
     */
    fun gnssStatusFlow(): Flow<GnssHealthData> = callbackFlow {
        if (!hasPermission()) { close(); return@callbackFlow }
        val callback = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) { trySend(status.toHealth()) }
            override fun onStopped() { trySend(GnssHealthData.EMPTY) }
        }
        try {
            lm.registerGnssStatusCallback(callback, Handler(Looper.getMainLooper()))
        } catch (e: SecurityException) {
            close(e)
        }
        awaitClose { lm.unregisterGnssStatusCallback(callback) }
    }

    /** The newest last-known position of any provider, or null without one or without permission. */
    fun getLastLocation(): PositionData? {
        if (!hasPermission()) return null
        return try {
            lm.getProviders(true)
                .mapNotNull { lm.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
                ?.toPositionData()
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * The resolution of Play services' location-settings check for high-accuracy fixes: the
     * "turn on location" dialog to launch while location is off. Null when the settings already
     * suffice or the check fails without a resolution; callers then fall back to the system
     * location settings.
     */
    suspend fun enableLocationResolution(): PendingIntent? {
        val request = LocationSettingsRequest.Builder()
            .addLocationRequest(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L).build())
            .build()
        return try {
            LocationServices.getSettingsClient(context).checkLocationSettings(request).await()
            null
        } catch (e: ResolvableApiException) {
            e.resolution
        } catch (e: ApiException) {
            null
        }
    }

    private fun Location.toPositionData(): PositionData {
        val msl = when {
            Build.VERSION.SDK_INT >= 34 && hasMslAltitude() -> mslAltitudeMeters
            // MSL = ellipsoid height − geoid height.
            else -> altitude - (geoid?.heightAt(latitude, longitude) ?: 0.0)
        }
        return PositionData(
            latitude = latitude,
            longitude = longitude,
            altitudeMslMeters = msl,
            accuracyM = if (hasAccuracy()) accuracy else null,
            verticalAccuracyM = if (hasVerticalAccuracy()) verticalAccuracyMeters else null,
            groundSpeedMps = if (hasSpeed()) speed.toDouble() else 0.0,
            trackDegrees = if (hasBearing()) bearing.toDouble() else null,
            timestamp = time,
            hasFix = true,
        )
    }

    private fun GnssStatus.toHealth(): GnssHealthData = GnssHealthData.of(
        (0 until satelliteCount).map { i ->
            GnssHealthData.SatelliteInfo(
                svid = getSvid(i),
                constellation = constellationName(getConstellationType(i)),
                cn0DbHz = getCn0DbHz(i),
                azimuthDeg = getAzimuthDegrees(i),
                elevationDeg = getElevationDegrees(i),
                usedInFix = usedInFix(i),
            )
        },
    )

    private fun constellationName(type: Int): String = when (type) {
        GnssStatus.CONSTELLATION_GPS -> "GPS"
        GnssStatus.CONSTELLATION_GALILEO -> "Galileo"
        GnssStatus.CONSTELLATION_GLONASS -> "GLONASS"
        GnssStatus.CONSTELLATION_BEIDOU -> "BeiDou"
        GnssStatus.CONSTELLATION_QZSS -> "QZSS"
        GnssStatus.CONSTELLATION_IRNSS -> "NavIC"
        GnssStatus.CONSTELLATION_SBAS -> "SBAS"
        else -> "Unknown"
    }
}
