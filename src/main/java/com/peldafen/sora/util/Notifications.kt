package com.peldafen.sora.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.peldafen.sora.R
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.places.RecorderState

/**
 * The app's notifications and their channels. Ids callers pass or cancel: 2005 the ongoing
 * recording, 2006 a navigation alert, 2007 location off, 2008 GPS lost, 2010 and 2011 weather
 * alerts, 2012 gear, 2013 currency.
 */
object Notifications {
    private const val CH_RECORDING = "recording"
    private const val CH_ALERTS = "alerts"
    private const val CH_WEATHER = "weather"
    private const val CH_REMINDERS = "reminders"

    private const val ID_NAV_ALERT = 2006
    private const val ID_LOCATION_OFF = 2007
    private const val ID_GPS_LOST = 2008
    private const val ID_GEAR = 2012
    private const val ID_CURRENCY = 2013

    /** Creates the channels; creating an existing channel again changes nothing. */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannels(
            listOf(
                NotificationChannel(CH_RECORDING, "Track recording", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CH_ALERTS, "Tracking alerts", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CH_WEATHER, "Weather alerts", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CH_REMINDERS, "Gear and currency reminders", NotificationManager.IMPORTANCE_DEFAULT),
            ),
        )
    }

    /**
     * The ongoing notification of the recorder service: what it is doing, distance and time so
     * far, and whether the position is shared live. Tapping it opens the app.
     */
    fun recording(
        context: Context,
        state: RecorderState,
        units: UnitPrefs = UnitPrefs(),
        sharing: Boolean = false,
    ): Notification {
        val title = when {
            state.recording && state.paused -> "Recording paused"
            state.recording -> "Recording ${state.name}".trimEnd()
            else -> "Navigation alerts on"
        }
        val parts = buildList {
            if (state.recording) {
                add(Units.distance(state.distanceM, units))
                add(clock(state.elapsedS))
            }
            if (state.gpsLost) add("GPS signal lost")
            if (sharing) add("sharing live")
        }
        return builder(context, CH_RECORDING, title, parts.joinToString(" · "))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /** Replaces the notification [id] with [notification]. */
    fun update(context: Context, id: Int, notification: Notification) = post(context, id, notification)

    fun cancel(context: Context, id: Int) = NotificationManagerCompat.from(context).cancel(id)

    fun showGpsLost(context: Context) = post(
        context, ID_GPS_LOST,
        alert(context, "GPS signal lost", "No position fix for 30 seconds. The track resumes with the next fix."),
    )

    fun showNavAlert(context: Context, title: String, text: String) =
        post(context, ID_NAV_ALERT, alert(context, title, text))

    /** [what] names what stopped, such as "your track" or "navigation alerts". */
    fun showLocationOff(context: Context, what: String) = post(
        context, ID_LOCATION_OFF,
        alert(context, "Location is off", "Turn on location to keep $what going."),
    )

    /** Weather alerts carry their own id, so a window alert and a status change both stay. */
    fun showWeather(context: Context, id: Int, title: String, text: String) =
        post(context, id, builder(context, CH_WEATHER, title, text).setAutoCancel(true).build())

    /** [body] holds one line per rig and rule that needs attention. */
    fun showGear(context: Context, body: String) =
        post(context, ID_GEAR, builder(context, CH_REMINDERS, "Gear needs attention", body).setAutoCancel(true).build())

    fun showCurrency(context: Context, days: Int) = post(
        context, ID_CURRENCY,
        builder(
            context, CH_REMINDERS, "$days days since your last jump",
            "Consider a currency jump or a refresher before jumping again.",
        ).setAutoCancel(true).build(),
    )

    private fun alert(context: Context, title: String, text: String): Notification =
        builder(context, CH_ALERTS, title, text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

    private fun builder(context: Context, channel: String, title: String, text: String) =
        NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.sora_logo)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(openApp(context))

    /** Opens the app where it was; the launcher intent avoids naming the activity here. */
    private fun openApp(context: Context): PendingIntent? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

    private fun post(context: Context, id: Int, notification: Notification) {
        // Workers post without the service having created the channels first.
        ensureChannels(context)
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
            // The notification permission was refused: the app goes on without the notification.
            CrashGuard.record("notification $id", e)
        }
    }

    private fun clock(seconds: Long): String =
        "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}
