/*
 * Stand-in for Google Play services' fused location provider (com.google.android.gms.location),
 * which needs the Play services app on the device and can't run here: only the members the app
 * calls. Fixes come from the platform's LocationManager (GPS, then network), which Robolectric's
 * ShadowLocationManager feeds. Tasks are the real ones of play-services-tasks.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Accuracy levels of a location request. */
object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

/** Entry point: the fused client for a context. */
object LocationServices {
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)

    fun getSettingsClient(context: Context): SettingsClient = SettingsClient(context.applicationContext)
}

/** Answers from the newest fix the platform providers hold. */
@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The newest fix of GPS or network, or null when neither has one. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(newest())

    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> =
        Tasks.forResult(newest())

    private fun newest(): Location? =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
}
