package com.peldafen.sora.util

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Keeps tracking alive with the screen off: a CPU wake lock for the recorder, and the battery
 * optimisation exemption without which the system may pause location in the background.
 */
object BackgroundTracking {

    /** A partial wake lock (CPU only); null when the device has no power service. */
    fun newWakeLock(context: Context, tag: String): PowerManager.WakeLock? =
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sora:$tag")
            ?.apply { setReferenceCounted(false) }

    /** True when battery optimisation can't pause the app in the background. */
    fun isUnrestricted(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true

    /**
     * Asks the system to exempt the app from battery optimisation; where that dialog isn't
     * offered, the battery optimisation list opens instead.
     */
    @SuppressLint("BatteryLife")
    fun requestUnrestricted(context: Context) {
        if (isUnrestricted(context)) return
        val ask = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        try {
            context.startActivity(ask)
        } catch (e: ActivityNotFoundException) {
            runCatching { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
        }
    }
}

/**
 * Whether the app is exempt from battery optimisation, read again each time the screen resumes
 * so it changes once the user comes back from the system dialog or settings.
 */
@Composable
fun rememberBackgroundUnrestricted(): Boolean {
    val context = LocalContext.current
    var unrestricted by remember { mutableStateOf(BackgroundTracking.isUnrestricted(context)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) unrestricted = BackgroundTracking.isUnrestricted(context)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    return unrestricted
}
