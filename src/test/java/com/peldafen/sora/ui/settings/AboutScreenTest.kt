/*
 * Records one error with CrashGuard before Settings opens, so that the About screen reports one
 * problem. Share log must then start a chooser that wraps an ACTION_SEND whose text holds the
 * recorded message. Clear must empty both the screen's list and CrashGuard's own count.
 */
package com.peldafen.sora.ui.settings

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.tap
import com.peldafen.sora.util.CrashGuard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings → About & safety: version, disclaimer, and CrashGuard's error log shared and cleared. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class AboutScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()

    @After
    fun tearDown() = server.close()

    @Test
    fun showsVersionAndDisclaimerAndSharesThenClearsTheErrorLog() {
        CrashGuard.record("weather refresh", IllegalStateException("forecast parse failed"))
        rule.openSettings()
        rule.tap("About & safety")
        rule.onNodeWithText("Version 0.8.1", substring = true).assertExists()
        rule.onNodeWithText(DISCLAIMER_TEXT).assertExists()
        rule.onNodeWithText("1 problem recorded on this phone", substring = true).assertExists()

        rule.tap("Share log")
        // The started activity is the chooser; the send intent that carries the log travels inside
        // it as EXTRA_INTENT.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("forecast parse failed"))

        rule.tap("Clear")
        rule.onNodeWithText("No errors recorded.").assertExists()
        // Checks that Clear reached CrashGuard itself, not only the list on the screen.
        assertEquals(0, CrashGuard.count(rule.activity))
    }
}
