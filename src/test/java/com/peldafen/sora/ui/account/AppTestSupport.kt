package com.peldafen.sora.ui.account

import androidx.compose.ui.test.hasClickAction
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
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import kotlinx.coroutines.runBlocking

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

/** Opens the bottom bar's tab labelled [label]. */
internal fun AppRule.openTab(label: String) {
    onNode(hasText(label) and hasClickAction()).performClick()
}

/** Taps the node showing exactly [text], scrolled into view when it sits in a scrolling list. */
internal fun AppRule.tap(text: String) {
    val node = onNodeWithText(text)
    // Buttons in a dialog or menu have no scrolling parent to scroll.
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** Replaces the text of the field labelled [label]. */
internal fun AppRule.type(label: String, text: String) {
    onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
}
