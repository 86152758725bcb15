package com.peldafen.sora.ui.log

import android.graphics.BitmapFactory
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.openTab
import com.peldafen.sora.ui.account.shown
import com.peldafen.sora.ui.account.startApp
import com.peldafen.sora.ui.account.tap
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Signing a jump from its page in the logbook, on Robolectric's default screen: on a wider window
 * a dialog holding a text field never settles (robolectric/robolectric#8460).
 */
@RunWith(AndroidJUnit4::class)
class JumpDetailTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val c get() = rule.activity.appContainer

    /** Fills the dialog's field labelled [label] (a dialog's fields have no scrolling parent). */
    private fun fill(label: String, text: String) =
        rule.onNode(hasText(label) and hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)

    @Test
    fun signingWritesThePngAndStoresNameAndLicence() {
        val id = runBlocking { c.jumps.insert(JumpEntity(jumpNumber = 9, startedAt = 0, notes = "kept")) }
        rule.startApp()
        rule.openTab("Log")
        // The jump's row sits below the logbook's summary, past the end of the small screen.
        rule.shows("Jump 9").performClick()
        rule.eventually { rule.shown("Jump #9") }
        rule.tap("Instructor / coach sign-off")

        fill("Print name", "Kai Coach")
        fill("Licence / legitimation no. (optional)", "D-1234")
        // One stroke across the pad, which starts 8dp below "Sign below" (on the small screen the
        // dialog shows only its top part).
        val top = rule.onNodeWithText("Sign below").fetchSemanticsNode().boundsInRoot.bottom
        val dialog = rule.onNode(isDialog() and hasAnyDescendant(hasText("Sign below")))
        val origin = dialog.fetchSemanticsNode().boundsInRoot.top
        dialog.performTouchInput {
            val y = top - origin + 30.dp.toPx()
            swipe(Offset(width * 0.3f, y), Offset(width * 0.7f, y + 20.dp.toPx()))
        }
        rule.onNode(hasText("Save") and hasAnyAncestor(isDialog())).performClick()

        rule.eventually { rule.shown("Signed by Kai Coach · D-1234") }
        val stored = runBlocking { c.jumps.get(id)!! }
        assertEquals(listOf("Kai Coach", "D-1234", "kept"), listOf(stored.signatureName, stored.signatureLicence, stored.notes))
        val png = File(stored.signaturePath!!)
        assertEquals(File(rule.activity.filesDir, "signatures/jump_$id.png"), png)
        assertNotNull(BitmapFactory.decodeFile(png.path))
    }
}
