package com.peldafen.sora.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.core.view.children
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rule that starts the app. */
internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits in real time for [condition], since the database and DataStore work on their own threads. */
internal fun AppRule.eventually(condition: () -> Boolean) {
    repeat(200) {
        waitForIdle()
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError("not reached within 10 s")
}

/** Onboarding done, so the app opens on the Today tab; then Today's "Settings" button. */
internal fun AppRule.openSettings() {
    runBlocking { activity.appContainer.settings.update { it.copy(onboardingDone = true, disclaimerAccepted = true) } }
    eventually { shown("Settings") }
    tap("Settings")
}

/** Taps the node showing exactly [text], scrolled into view where it sits in a scrolling list. */
internal fun AppRule.tap(text: String) {
    val node = onNodeWithText(text)
    if (onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
        node.performScrollTo()
    }
    node.performClick()
    frames()
}

/**
 * Opens a dialog by tapping [opener], runs [use] in it, and lets it close. Under Robolectric the
 * Compose content of a dialog's window is not laid out again after it changes, so the test's wait
 * for that layout would never end: while the dialog is up the clock stands still, and [tap] and
 * [type] step the frames and lay the dialog out by hand.
 */
internal fun AppRule.withDialog(opener: SemanticsNodeInteraction, use: () -> Unit) {
    opener.performScrollTo()
    mainClock.autoAdvance = false
    opener.performClick()
    frames()
    use()
    frames()
    mainClock.autoAdvance = true
}

/** Half a second of frames while the clock is held, each followed by the dialog's layout. */
private fun AppRule.frames() {
    if (mainClock.autoAdvance) return
    repeat(30) {
        mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog()?.window?.decorView?.let(::layOut)
    }
}

private fun layOut(view: View) {
    if (view is ViewRootForTest) view.measureAndLayoutForTest()
    if (view is ViewGroup) view.children.forEach(::layOut)
}

/**
 * Answers the document picker the last tap opened with [file], as the user picking it would; the
 * picked document's streams are the file's, as a document provider would hand them out.
 */
internal fun AppRule.pick(file: File) {
    val uri = Uri.fromFile(file)
    shadowOf(activity.contentResolver).apply {
        registerInputStreamSupplier(uri) { FileInputStream(file) }
        registerOutputStreamSupplier(uri) { FileOutputStream(file) }
    }
    val shadow = shadowOf(activity)
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** True when some node shows [text]. */
internal fun AppRule.shown(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

/** Replaces the text of the field labelled [label]. */
internal fun AppRule.type(label: String, text: String) {
    onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
    frames()
}
