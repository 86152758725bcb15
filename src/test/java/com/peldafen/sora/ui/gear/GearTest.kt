/*
 * Drives MainActivity's Gear tab through the Compose rule and checks the results both on screen
 * and in the gear repository and database behind the app container. The tests seed or read data
 * with runBlocking calls on that repository, then poll with eventually, because writes and
 * observed flows reach the screen after a delay. The first two tests go through the UI. The third
 * calls observeRuleStatuses directly with a fixed clock to pin where a rule turns from GO to
 * CAUTION to NO_GO.
 */
package com.peldafen.sora.ui.gear

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.data.ServiceKind
import com.peldafen.sora.core.data.ServiceRuleEntity
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.openTab
import com.peldafen.sora.ui.account.shown
import com.peldafen.sora.ui.account.startApp
import com.peldafen.sora.ui.account.tap
import com.peldafen.sora.ui.account.type
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.TimeUnit

/**
 * The Gear tab from MainActivity: adding a rig, and one rig's page (sizes, active rig, service
 * rules, components, delete); then the due warnings the rig's status rests on. On Robolectric's
 * default screen: on a wider window a dialog holding a text field never settles
 * (robolectric/robolectric#8460).
 */
@RunWith(AndroidJUnit4::class)
class GearTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so the activity is read only when a test uses it, after the rule has launched it.
     */
    private val c get() = rule.activity.appContainer
    /**
     * One day in milliseconds (86,400,000), used to shift service dates back by whole days.
     */
    private val day = TimeUnit.DAYS.toMillis(1)

    /** Taps the open dialog's button [text]; the screen behind it may show the same word. */
    private fun confirm(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /** Fills the dialog's field labelled [label] (a dialog's fields have no scrolling parent). */
    private fun fill(label: String, text: String) =
        rule.onNode(hasText(label) and hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)

    @Test
    fun addedRigOpensWithItsDefaultRulesAndIsListedWithItsWorst() {
        rule.startApp()
        rule.openTab("Gear")
        // The floating button's label is found only in the unmerged tree.
        rule.onNodeWithText("Add rig", useUnmergedTree = true).performClick()
        fill("Name", "Vector")
        fill("Main size (sq ft)", "170")
        confirm("Add")
        // The new rig's page opens once its default rules are all in.
        rule.eventually { listOf("Reserve repack", "Main lineset", "Closing loop").all { rule.shown(it) } }
        // single() fails unless the dialog created exactly one rig.
        val rig = runBlocking { c.gear.allRigs() }.single()
        // The first rig added becomes the active one.
        assertEquals(Triple("Vector", 170, true), Triple(rig.name, rig.mainSizeSqft, rig.isActive))

        rule.onNodeWithContentDescription("Back").performClick()
        // 100 jumps left on the closing loop beats 180 days to the repack and 500 jumps on the lines.
        rule.eventually { rule.shown("Closing loop: In 100 jumps") }
        assertTrue(rule.shown("0 jumps logged · main 170 sq ft"))
    }

    @Test
    fun rigPageSavesSizesMakesActiveServicesAddsAndDeletes() {
        val now = System.currentTimeMillis()
        // The ids come back as a pair so they can be used outside runBlocking; "Old rig" goes in
        // first and is the current rig until Make active.
        val (first, id) = runBlocking {
            val first = c.gear.insertRig(RigEntity(name = "Old rig", mainSizeSqft = 190))
            val id = c.gear.insertRig(RigEntity(name = "Vector", mainSizeSqft = 170))
            // Serviced 170 days ago on a 180-day interval, the repack is due in 10 days.
            c.gear.addRule(ServiceRuleEntity(rigId = id, label = "Reserve repack", interval = 180, lastServiceDate = now - 170 * day))
            first to id
        }
        rule.startApp()
        rule.openTab("Gear")
        rule.eventually { rule.shown("0 jumps logged · main 170 sq ft") }
        rule.tap("0 jumps logged · main 170 sq ft")
        rule.eventually { rule.shown("Reserve repack") }

        rule.type("Main size (sq ft)", "150")
        rule.type("Reserve size (sq ft)", "143")
        rule.tap("Save")
        // Waits for the saved main size to reach the repository; the reserve size comes from the
        // same save, so it is checked without waiting.
        rule.eventually { runBlocking { c.gear.rig(id) }!!.mainSizeSqft == 150 }
        assertEquals(143, runBlocking { c.gear.rig(id) }!!.reserveSizeSqft)

        assertEquals(first, runBlocking { c.gear.currentRig() }!!.id)
        rule.tap("Make active")
        rule.eventually { runBlocking { c.gear.currentRig() }!!.id == id }

        // Servicing the repack due in 10 days moves its due date a full interval from now.
        assertTrue(rule.shown("In 10 days", substring = true))
        rule.tap("Mark serviced")
        // Servicing sets the last service to now, so the full 180 days lie ahead.
        rule.eventually { rule.shown("In 180 days", substring = true) }

        rule.tap("Add rule")
        fill("Rule", "AAD service")
        // Switching the kind to Jumps makes the interval count jumps; with 0 jumps logged, 50
        // remain.
        rule.tap("Jumps")
        fill("Every … jumps", "50")
        confirm("Add")
        rule.eventually { rule.shown("In 50 jumps") }
        // Read from the DAO and picked by label, since the rig also has its repack rule.
        val added = runBlocking { c.database.gearDao().allRules() }.single { it.label == "AAD service" }
        assertEquals(ServiceKind.JUMPS to 50, added.serviceKind to added.interval)

        // This "Add" belongs to the components section and opens the component dialog.
        rule.tap("Add")
        fill("Component", "Cypres")
        fill("Serial number", "C-1234")
        fill("Date of manufacture", "2021-05")
        confirm("Add")
        rule.eventually { rule.shown("S/N C-1234 · made 2021-05") }
        // The delete button sits below the visible part of the page, so it is scrolled into view
        // first.
        rule.onNodeWithContentDescription("Delete Cypres").performScrollTo().performClick()
        rule.eventually { runBlocking { c.gear.observeComponents(id).first() }.isEmpty() }

        rule.onNodeWithContentDescription("Delete rig").performClick()
        confirm("Delete")
        // With "Vector" deleted, only "Old rig" with its 190 sq ft main is listed.
        rule.eventually { rule.shown("0 jumps logged · main 190 sq ft") }
        assertNull(runBlocking { c.gear.rig(id) })
        // Both rules belonged to the deleted rig, so none remain.
        assertTrue(runBlocking { c.database.gearDao().allRules() }.isEmpty())
    }

    @Test
    fun dueStatusWarnsTwentyDaysOrEightJumpsAheadAndStopsWhenPastDue() = runBlocking {
        val id = c.gear.insertRig(RigEntity(name = "Vector"))
        // 92 jumps on this rig, numbered 1 to 92, give the jump-based rules their counts.
        c.database.jumpDao().insertAll(List(92) { JumpEntity(jumpNumber = it + 1, startedAt = it * 1000L, rigId = id) })
        val now = System.currentTimeMillis()
        // A day rule serviced agoDays ago: for example 180 − 160 = 20 days left, and 181 days ago
        // is one day overdue.
        fun days(label: String, interval: Int, agoDays: Int) =
            ServiceRuleEntity(rigId = id, label = label, interval = interval, lastServiceDate = now - agoDays * day)
        // A jump rule with no service date; by the labels, 100 − 92 = 8 jumps left, 103 − 92 = 11,
        // and 90 is 2 jumps past due.
        fun jumps(label: String, interval: Int) =
            ServiceRuleEntity(rigId = id, label = label, kind = ServiceKind.JUMPS.name, interval = interval)
        listOf(
            days("20 days left", 180, 160), days("29 days left", 180, 151), days("Overdue repack", 180, 181),
            jumps("8 jumps left", 100), jumps("11 jumps left", 103), jumps("Overdue loop", 90),
        ).forEach { c.gear.addRule(it) }

        // The clock is fixed to now so the day counts cannot drift between seeding and reading;
        // first() takes a single emission.
        val levels = c.gear.observeRuleStatuses(id) { now }.first().associate { it.rule.label to it.status.level }
        // 20 days or 8 jumps ahead gives CAUTION, 29 days or 11 jumps gives GO, and past due gives
        // NO_GO.
        assertEquals(
            mapOf(
                "20 days left" to GoStatus.CAUTION, "29 days left" to GoStatus.GO, "Overdue repack" to GoStatus.NO_GO,
                "8 jumps left" to GoStatus.CAUTION, "11 jumps left" to GoStatus.GO, "Overdue loop" to GoStatus.NO_GO,
            ),
            levels,
        )
    }
}
