/*
 * Checks that each Links helper starts an intent of the expected kind, reading back what
 * Robolectric's shadow application records as started activities. The first test lets every start
 * go through without a resolver. The second turns on activity checks and registers a resolver only
 * for a web directions link, so walkTo must fall back to it and dial reports false.
 */
package com.peldafen.sora.ui.components

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.links.ExternalLinks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class LinksTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each call takes the next recorded start off the queue, so the checks must follow the order
     * in which the helpers were called.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun eachActionStartsItsIntent() {
        Links.share(app, "I've landed")
        // share wraps its send intent in a chooser; the send intent itself travels in the
        // chooser's EXTRA_INTENT.
        val chooser = next()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated from API 33, and the suppression keeps this
        // call free of that warning.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("I've landed", send.getStringExtra(Intent.EXTRA_TEXT))

        Links.open(app, "https://app.example/j/1", false)
        next().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://app.example/j/1", it.dataString)
            // Started from the application context, so it needs a task of its own.
            assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }

        Links.dial(app, "+49 112")
        next().let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel", it.data!!.scheme)
            // The scheme-specific part keeps the number as given, the space included.
            assertEquals("+49 112", it.data!!.schemeSpecificPart)
        }

        Links.sms(app, "555123", "Landed OK")
        next().let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("smsto", it.data!!.scheme)
            assertEquals("555123", it.data!!.schemeSpecificPart)
            // Messaging apps read their prefilled text from the "sms_body" extra.
            assertEquals("Landed OK", it.getStringExtra("sms_body"))
        }

        Links.walkTo(app, 48.1, 11.5, "DZ")
        // With no activity checks the geo URI is started as it is.
        assertEquals(ExternalLinks.geoUri(48.1, 11.5, "DZ"), next().dataString)
    }

    @Test
    fun walkToFallsBackToWebDirectionsWithoutAMapsApp() {
        val web = ExternalLinks.walkingDirectionsWeb(48.1, 11.5)
        // From here a start whose intent has no matching resolver does not go through.
        shadowOf(app).checkActivities(true)
        // Only the web directions URL resolves, so the geo URI finds no maps app and walkTo has to
        // use the web link.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } },
        )

        assertTrue(Links.walkTo(app, 48.1, 11.5, "DZ"))
        assertEquals(web, next().dataString)
        // No dialer is registered either, so dial reports that nothing was started.
        assertFalse(Links.dial(app, "112"))
    }
}
