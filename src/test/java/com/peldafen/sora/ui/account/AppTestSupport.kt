package com.peldafen.sora.ui.account

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rule that starts the app. */
internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits in real time for [condition]: the database, DataStore and the backend answer on their own threads. */
internal fun AppRule.eventually(condition: () -> Boolean) {
    repeat(600) {
        waitForIdle()
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError("not reached within 30 s:\n" + onAllNodes(isRoot()).onFirst().printToString())
}

/**
 * The same wait for tests without a screen: runs the main looper (where view-model coroutines
 * resume) until [get] gives a value, while the database works on its own threads.
 */
internal fun <T : Any> waitFor(timeoutMs: Long = 10_000, get: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(10)
    }
    error("timed out")
}

/** Whether some node shows [text] (or contains it, with [substring]). */
internal fun AppRule.shown(text: String, substring: Boolean = false): Boolean =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

/** Onboarding done, so the app opens on the Today tab. */
internal fun AppRule.startApp() {
    runBlocking { activity.appContainer.settings.update { it.copy(onboardingDone = true, disclaimerAccepted = true) } }
    eventually { shown("Settings") }
}

/** Today's "Settings" button, then the "Account & sharing" entry. */
internal fun AppRule.openAccount() {
    startApp()
    tap("Settings")
    tap("Account & sharing")
}

/** Opens the bottom bar's tab labelled [label], once the bar shows it. */
internal fun AppRule.openTab(label: String) {
    eventually { onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText(label) and hasClickAction()).performClick()
}

/** Taps the node showing exactly [text], scrolled into view when it sits in a scrolling list. */
internal fun AppRule.tap(text: String) {
    // The screen may still be loading it; with the clock held (a dialog, see [frames]) it is there.
    if (mainClock.autoAdvance) eventually { shown(text) }
    val node = onNodeWithText(text)
    // Buttons in a dialog or menu have no scrolling parent to scroll.
    if (onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
        node.performScrollTo()
    }
    node.performClick()
    frames()
}

/** Replaces the text of the field labelled [label]. */
internal fun AppRule.type(label: String, text: String) {
    onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
    frames()
}

/**
 * Half a second of frames while the test holds the clock (a dialog is up, see the settings tests'
 * `withDialog`), each followed by the dialog's layout: under Robolectric the Compose content of a
 * dialog's window is not laid out again after it changes. Nothing while the clock runs.
 */
internal fun AppRule.frames() {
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
