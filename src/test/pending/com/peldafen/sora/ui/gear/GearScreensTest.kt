package com.peldafen.sora.ui.gear

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement

/**
 * The rig list and the rig detail, hosted in a bare activity and switched between as the
 * navigation host does.
 */
@RunWith(AndroidJUnit4::class)
class GearScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val c = app.appContainer
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The bare host activity is not in the app's manifest; the package manager learns it first. */
    private val registerHost = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                org.robolectric.Shadows.shadowOf(app.packageManager)
                    .addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(registerHost).around(compose)

    @After fun close() = AppDatabase.closeAndReset()

    /** Waits for [text] (the database and settings answer off the main thread), then scrolls to it. */
    private fun shows(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onNodeWithText(text, substring = substring).performScrollTo()
    }

    @Test
    fun addARigEditItsSizesAndSeeItListed() {
        runBlocking { c.settings.update { it.copy(exitWeightKg = 85.0) } }
        compose.setContent {
            val settings = c.settings.settings.collectAsState(initial = null).value ?: return@setContent
            var open by remember { mutableStateOf<Long?>(null) }
            open?.let { RigDetailScreen(it, settings, onBack = { open = null }) }
                ?: GearScreen(settings, onOpenRig = { open = it })
        }

        shows("No rigs yet")
        // The floating button keeps its label out of its merged semantics.
        compose.onNodeWithText("Add rig", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Name").performTextReplacement("Vector")
        compose.onNodeWithText("Main size (sq ft)").performTextReplacement("170")
        compose.onNodeWithText("Add").performClick()

        // The new rig opens with the three default rules, and 85 kg under 170 sq ft.
        shows("Reserve repack"); shows("In 180 days · due", substring = true)
        shows("Main lineset"); shows("In 500 jumps")
        shows("Closing loop"); shows("In 100 jumps")
        shows("Wing loading: main 1.10", substring = true)
        compose.onNodeWithText("Main size (sq ft)").performTextReplacement("150")
        shows("Wing loading: main 1.25", substring = true)
        shows("Save").performClick()
        compose.onNodeWithContentDescription("Back").performClick()

        // The list shows the rig with its worst rule: 100 jumps left beats 180 days and 500 jumps.
        shows("Vector · active")
        shows("0 jumps logged · main 150 sq ft")
        shows("Closing loop: In 100 jumps")
    }
}
