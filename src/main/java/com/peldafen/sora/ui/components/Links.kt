package com.peldafen.sora.ui.components

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.peldafen.sora.core.links.ExternalLinks

/**
 * Hands links, text and phone numbers to other apps. Each returns false when no app on the
 * phone takes the intent, instead of crashing the screen that asked.
 */
object Links {

    /** Opens the system share sheet with [text]. */
    fun share(context: Context, text: String): Boolean {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        return start(context, Intent.createChooser(send, null))
    }

    /** Opens [url] in the browser or the app that owns it; [chooser] asks which app every time. */
    fun open(context: Context, url: String, chooser: Boolean = false): Boolean {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        return start(context, if (chooser) Intent.createChooser(view, null) else view)
    }

    /** Opens the dialer with [number] filled in; the user still presses call. */
    fun dial(context: Context, number: String): Boolean =
        start(context, Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)))

    /** Opens the messaging app with a text to [phone] ready to send. */
    fun sms(context: Context, phone: String, message: String): Boolean =
        start(
            context,
            Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null)).putExtra("sms_body", message),
        )

    /**
     * Shows the point in the phone's maps app, where walking directions are one tap away; without
     * a maps app, walking directions open on the OpenStreetMap website.
     */
    fun walkTo(context: Context, lat: Double, lon: Double, name: String): Boolean =
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse(ExternalLinks.geoUri(lat, lon, name)))) ||
            open(context, ExternalLinks.walkingDirectionsWeb(lat, lon))

    private fun start(context: Context, intent: Intent): Boolean {
        // Outside an activity (a view model holding the application context) a new task is needed.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
