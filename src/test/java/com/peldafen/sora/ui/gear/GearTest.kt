package com.peldafen.sora.ui.gear

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.data.ServiceKind
import com.peldafen.sora.core.data.ServiceRuleEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/**
 * The Gear tab's jobs through its view models, on the app's own database. (Started from
 * MainActivity, the rig screens keep a text field focused whose cursor never lets Compose idle under
 * Robolectric, so these run one layer down.)
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class GearTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val c = AppContainer(app)
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val day = TimeUnit.DAYS.toMillis(1)

    @After fun close() {
        scope.cancel()
        AppDatabase.closeAndReset()
    }

    /** Keeps [flow] collected, as a screen would, so WhileSubscribed state flows stay live. */
    private fun watch(flow: Flow<*>) { scope.launch { flow.collect {} } }

    /** Runs the main looper (the view models' dispatcher) until [check] returns non-null. */
    private fun <T> until(check: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            Thread.sleep(10)
        }
        fail("condition not met")
        throw AssertionError()
    }

    private fun Job.done() = until { if (isCompleted) Unit else null }

    @Test
    fun addedRigGetsTheDefaultRulesAndIsListedWithItsWorst() {
        val gearList = GearViewModel(c)
        watch(gearList.rigs)
        var opened: Long? = null
        gearList.addRig("Vector", 170) { opened = it }
        val id = until { opened }
        // The list shows the rig once its default rules are all in.
        val rig = until { gearList.rigs.value.singleOrNull()?.takeIf { it.worst?.rule?.label == "Closing loop" } }
        assertEquals(Triple(id, 170, true), Triple(rig.rig.id, rig.rig.mainSizeSqft, rig.rig.isActive))
        // 100 jumps left on the closing loop beats 180 days to the repack and 500 jumps on the lines.
        assertEquals("Closing loop" to "In 100 jumps", rig.worst!!.rule.label to rig.worst!!.status.describe())
        assertEquals(setOf("Reserve repack", "Main lineset", "Closing loop"),
            runBlocking { c.database.gearDao().allRules() }.map { it.label }.toSet())
    }

    @Test
    fun rigDetailEditsComponentsRulesAndDelete() {
        val gearList = GearViewModel(c)
        watch(gearList.rigs)
        val first = runBlocking { c.gear.insertRig(RigEntity(name = "Old rig", mainSizeSqft = 190)) }
        val id = runBlocking { c.gear.insertRig(RigEntity(name = "Vector", mainSizeSqft = 170)) }
        val now = System.currentTimeMillis()
        runBlocking {
            c.gear.addRule(ServiceRuleEntity(rigId = id, label = "Reserve repack", interval = 180, lastServiceDate = now - 170 * day))
        }
        val vm = RigDetailViewModel(c, id)
        watch(vm.components); watch(vm.rules); watch(vm.jumpCount)
        val rig = until { vm.rig.value }

        // Sizes: the saved main size is what the wing loading is worked out from.
        vm.save(rig.copy(mainSizeSqft = 150, reserveSizeSqft = 143)).done()
        assertEquals(150 to 143, until { vm.rig.value?.takeIf { it.mainSizeSqft == 150 } }.let { it.mainSizeSqft to it.reserveSizeSqft })

        assertEquals(first, runBlocking { c.gear.currentRig() }!!.id)
        vm.setActive().done()
        assertEquals(id, runBlocking { c.gear.currentRig() }!!.id)

        vm.addComponent("AAD", "C-1234", "2021-05").done()
        val aad = until { vm.components.value.singleOrNull() }
        assertEquals(Triple("AAD", "C-1234", "2021-05"), Triple(aad.name, aad.serial, aad.manufactured))
        vm.deleteComponent(aad).done()
        until { vm.components.value.takeIf { it.isEmpty() } }

        vm.addRule("AAD service", ServiceKind.JUMPS, 50).done()
        val added = until { vm.rules.value.firstOrNull { it.rule.label == "AAD service" } }
        assertEquals(ServiceKind.JUMPS to 50, added.rule.serviceKind to added.status.remaining)

        // Servicing the repack due in 10 days moves its due date a full interval from now.
        val repack = vm.rules.value.single { it.rule.label == "Reserve repack" }
        assertEquals(GoStatus.CAUTION, repack.status.level)
        vm.markServiced(repack.rule).done()
        val serviced = until {
            vm.rules.value.single { it.rule.label == "Reserve repack" }.takeIf { it.status.level == GoStatus.GO }
        }
        assertTrue(serviced.status.dueEpochMillis!! >= now + 180 * day)

        var closed = false
        vm.delete { closed = true }.done()
        assertTrue(closed)
        assertNull(runBlocking { c.gear.rig(id) })
        assertTrue(runBlocking { c.database.gearDao().allRules() }.isEmpty())
        until { gearList.rigs.value.singleOrNull()?.takeIf { it.rig.id == first } }
    }

    @Test
    fun dueStatusWarnsTwentyDaysOrEightJumpsAheadAndStopsWhenPastDue() = runBlocking {
        val id = c.gear.insertRig(RigEntity(name = "Vector"))
        c.database.jumpDao().insertAll(List(92) { JumpEntity(jumpNumber = it + 1, startedAt = it * 1000L, rigId = id) })
        val now = System.currentTimeMillis()
        fun days(label: String, interval: Int, agoDays: Int) =
            ServiceRuleEntity(rigId = id, label = label, interval = interval, lastServiceDate = now - agoDays * day)
        fun jumps(label: String, interval: Int) =
            ServiceRuleEntity(rigId = id, label = label, kind = ServiceKind.JUMPS.name, interval = interval)
        listOf(
            days("20 days left", 180, 160), days("29 days left", 180, 151), days("Overdue repack", 180, 181),
            jumps("8 jumps left", 100), jumps("11 jumps left", 103), jumps("Overdue loop", 90),
        ).forEach { c.gear.addRule(it) }

        val levels = c.gear.observeRuleStatuses(id) { now }.first().associate { it.rule.label to it.status.level }
        assertEquals(
            mapOf(
                "20 days left" to GoStatus.CAUTION, "29 days left" to GoStatus.GO, "Overdue repack" to GoStatus.NO_GO,
                "8 jumps left" to GoStatus.CAUTION, "11 jumps left" to GoStatus.GO, "Overdue loop" to GoStatus.NO_GO,
            ),
            levels,
        )
    }
}
