/*
 * Stand-in for Google Play services' location-settings check (com.google.android.gms.location),
 * which needs the Play services app on the device and can't run here: only the members the app
 * calls. The check reads the platform's location switch; while it is off the task fails with the
 * real ResolvableApiException (play-services-basement), whose resolution opens the system location
 * settings, where Play services would show its own turn-on dialog.
 */
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** What the app wants location for: a [priority] of [Priority]; the settings check reads no more. */
class LocationRequest private constructor(internal val priority: Int) {
    /** The interval between fixes matters to the fused provider only, not to the settings check. */
    class Builder(private val priority: Int, @Suppress("UNUSED_PARAMETER") intervalMillis: Long) {
        fun build(): LocationRequest = LocationRequest(priority)
    }
}

/** The location requests whose needs the settings check weighs. */
class LocationSettingsRequest private constructor(internal val requests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()
        fun addLocationRequest(request: LocationRequest): Builder = apply { requests += request }
        fun build(): LocationSettingsRequest = LocationSettingsRequest(requests.toList())
    }
}

/** The answer of a check the device's settings already satisfy. */
class LocationSettingsResponse internal constructor()

/** Checks the device's location settings against what the app asks for. */
class SettingsClient internal constructor(private val context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Succeeds while location is on (with the GPS provider too when a request asks for high
     * accuracy); otherwise fails with a [ResolvableApiException] whose resolution opens the system
     * location settings.
     */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val needsGps = request.requests.any { it.priority == Priority.PRIORITY_HIGH_ACCURACY }
        if (LocationManagerCompat.isLocationEnabled(manager) &&
            (!needsGps || manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        ) return Tasks.forResult(LocationSettingsResponse())
        val settings = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val resolution = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE)
        return Tasks.forException(ResolvableApiException(
            Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", resolution)))
    }
}
