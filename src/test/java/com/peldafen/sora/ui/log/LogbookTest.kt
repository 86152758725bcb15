/*
 * Tests CompareViewModel directly, without any screen, on a fresh AppContainer built over the
 * plain Application. Three jumps are stored, two of them with synthetic tracks from jumpTrack, and
 * the view model is given their ids in a mixed order. The test waits for the view model's jumps
 * state and checks labels, colours, series values and summary stats against numbers that follow
 * from the track shape. Resetting the database after each test keeps one test's rows out of the
 * next.
 */
package com.peldafen.sora.ui.log

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.ui.account.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The comparison's series, worked out from each jump's stored points. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class LogbookTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new container for each test instance; with application set to Application in Config, the
     * app's own Application class is not used.
     */
    private val c = AppContainer(app)

    /**
     * Runs after each test so the next container opens a new database.
     */
    @After fun close() = AppDatabase.closeAndReset()

    @Test
    fun compareGivesHeightFallRateSpeedAndGlideForEachJump() = runBlocking {
        val a = c.jumps.insert(JumpEntity(jumpNumber = 1, startedAt = 0))
        val b = c.jumps.insert(JumpEntity(jumpNumber = 2, startedAt = 0))
        val manual = c.jumps.insert(JumpEntity(jumpNumber = 3, startedAt = 0))
        c.jumps.addTrack(jumpTrack(a))
        // Jump b has a shorter climb, so its series must still begin at its exit. Its doubled
        // ground speeds give 20 m/s under canopy instead of 10.
        c.jumps.addTrack(jumpTrack(b, climb = 2).map { it.copy(groundSpeedMps = it.groundSpeedMps * 2) })

        // The order of ids decides the order of results, labels and colours; the manual jump sits
        // in the middle and is still returned.
        val vm = CompareViewModel(c, listOf(b, manual, a))
        val compared = waitFor { vm.jumps.value }
        assertEquals(listOf("#2", "#3", "#1"), compared.map { it.label })
        assertEquals(COMPARE_COLORS.take(3), compared.map { it.color })
        // compared[2] is jump a, the last id passed in.
        val first = compared[2]
        // Series start at the exit: 4000 m, falling at 50 m/s.
        assertEquals(0.0, first.series.seconds.first(), 0.0)
        assertEquals(4000.0, first.series.heightM.first(), 0.0)
        // Index 5 lies inside the 50 freefall fixes (4000 m down to 1550 m in 50 m steps) that
        // follow the exit.
        assertEquals(50.0, first.series.fallRateMps[5], 0.0)
        // The last positive value is the final canopy fix, because the landed fix has 0 ground
        // speed.
        assertEquals(10.0, first.series.groundSpeedMps.last { it > 0 }, 0.0)
        assertEquals(20.0, compared[0].series.groundSpeedMps.last { it > 0 }, 0.0)
        // Canopy flies 10 m forward per 5 m down: glide 2.
        assertEquals(2.0, first.stats.canopyGlide!!, 0.05)
        assertEquals(4000.0, first.stats.exitHeightM!!, 0.0)
        // The manual jump has no track: no curves, but it stays in the table.
        assertTrue(compared[1].series.seconds.isEmpty())
    }
}
