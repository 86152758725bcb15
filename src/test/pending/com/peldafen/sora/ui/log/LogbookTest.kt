package com.peldafen.sora.ui.log

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.JumpType
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.io.FlySightImportTest
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The logbook's view models on the app's container: new jumps, FlySight import, comparison. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class LogbookTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val c = AppContainer(app)

    @After fun close() = AppDatabase.closeAndReset()

    @Test
    fun startMakesAManualJumpFromSettingsDropZoneAndRig() = runBlocking {
        val dzId = c.database.dropZoneDao().insert(
            DropZoneEntity(name = "Sora DZ", latitude = 46.0, longitude = 7.0, elevationM = 480.0, defaultAircraft = "Caravan"))
        val rigId = c.gear.insertRig(RigEntity(name = "Blue", isActive = true))
        c.jumps.insert(JumpEntity(jumpNumber = 41, startedAt = 0))
        c.settings.update { it.copy(activeDzId = dzId, exitAltitudeFt = 12_000, deployFt = 4_000, defaultJumpType = JumpType.FREEFLY) }

        var opened: Long? = null
        LogViewModel(c).newManualJump { opened = it }
        val jump = c.jumps.get(waitFor { opened })!!
        assertEquals(42, jump.jumpNumber)
        assertEquals(dzId, jump.dzId)
        assertEquals("Sora DZ", jump.dzName)
        assertEquals("Caravan", jump.aircraft)
        assertEquals("Freefly", jump.jumpType)
        assertEquals(rigId, jump.rigId)
        assertEquals(12_000, jump.exitAltitudeFt)
        assertEquals(4_000, jump.deployAltitudeFt)
        assertEquals("MANUAL", jump.source)
        assertTrue(System.currentTimeMillis() - jump.startedAt < 60_000)
    }

    @Test
    fun flySightFileIsImportedAsANewJumpAndAForeignFileIsRefused() = runBlocking {
        val vm = LogViewModel(c)
        val file = File(app.cacheDir, "TRACK.CSV").apply { writeText(FlySightImportTest.flySightTrack()) }
        var opened: Long? = null
        importFlySightFile(vm, { opened = it }, app, Uri.fromFile(file))
        val id = waitFor { opened }
        val jump = c.jumps.get(id)!!
        assertEquals(1, jump.jumpNumber)
        assertEquals("IMPORT", jump.source)
        assertEquals(47, jump.freefallSeconds)
        val track = c.jumps.track(id)
        assertEquals(421, track.size)
        assertTrue(track.all { it.jumpId == id })
        assertNull(vm.importMessage.value)

        file.writeText("Date,Jump,Notes\n2024-05-30,3,fun\n")
        importFlySightFile(vm, { error("no jump expected") }, app, Uri.fromFile(file))
        assertEquals("Not a FlySight TRACK.CSV file", waitFor { vm.importMessage.value })
        importFlySightFile(vm, { error("no jump expected") }, app, Uri.fromFile(File(app.cacheDir, "missing.csv")))
        assertEquals("Couldn't read that file", vm.importMessage.value)
        assertEquals(1, c.jumps.allLogged().size)
    }

    @Test
    fun compareGivesHeightFallRateSpeedAndGlideForEachJump() = runBlocking {
        val a = c.jumps.insert(JumpEntity(jumpNumber = 1, startedAt = 0))
        val b = c.jumps.insert(JumpEntity(jumpNumber = 2, startedAt = 0))
        val manual = c.jumps.insert(JumpEntity(jumpNumber = 3, startedAt = 0))
        c.jumps.addTrack(jumpTrack(a))
        c.jumps.addTrack(jumpTrack(b, climb = 2).map { it.copy(groundSpeedMps = it.groundSpeedMps * 2) })

        val vm = CompareViewModel(c, listOf(b, manual, a))
        val compared = waitFor { vm.jumps.value }
        assertEquals(listOf("#2", "#3", "#1"), compared.map { it.label })
        assertEquals(COMPARE_COLORS.take(3), compared.map { it.color })
        val first = compared[2]
        // Series start at the exit: 4000 m, falling at 50 m/s.
        assertEquals(0.0, first.series.seconds.first(), 0.0)
        assertEquals(4000.0, first.series.heightM.first(), 0.0)
        assertEquals(50.0, first.series.fallRateMps[5], 0.0)
        assertEquals(10.0, first.series.groundSpeedMps.last { it > 0 }, 0.0)
        assertEquals(20.0, compared[0].series.groundSpeedMps.last { it > 0 }, 0.0)
        // Canopy flies 10 m forward per 5 m down: glide 2.
        assertEquals(2.0, first.stats.canopyGlide!!, 0.05)
        assertEquals(4000.0, first.stats.exitHeightM!!, 0.0)
        // The manual jump has no track: no curves, but it stays in the table.
        assertTrue(compared[1].series.seconds.isEmpty())
    }
}
