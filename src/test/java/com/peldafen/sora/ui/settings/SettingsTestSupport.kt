package com.peldafen.sora.ui.settings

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
import kotlinx.coroutines.runBlocking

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
    eventually { onAllNodesWithTextExists("Settings") }
    tap("Settings")
}

private fun AppRule.onAllNodesWithTextExists(text: String) =
    onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** Scrolls to the node showing exactly [text] and taps it. */
internal fun AppRule.tap(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
}

/** Replaces the text of the field labelled [label]. */
internal fun AppRule.type(label: String, text: String) {
    onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
}
