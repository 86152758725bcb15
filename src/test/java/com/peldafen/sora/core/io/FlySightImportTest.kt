package com.peldafen.sora.core.io

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.data.DropZoneEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A FlySight TRACK.CSV, as the device writes it, read by the parser and built into a jump. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class FlySightImportTest {

    private val dz = DropZoneEntity(id = 3, name = "Sora DZ", latitude = 46.0, longitude = 7.0, elevationM = 500.0)

    @Test
    fun trackCsvBecomesJumpWithExitDeploymentAndPhases() {
        val samples = FlySightParser.parse(flySightTrack())
        assertEquals(421, samples.size)
        val imported = FlySightImporter.build(samples, dz, jumpNumber = 12, rigId = 4, jumpType = "Belly")
        assertNotNull(imported)
        val jump = imported!!.jump
        assertEquals(12, jump.jumpNumber)
        assertEquals(3L, jump.dzId)
        assertEquals("Sora DZ", jump.dzName)
        assertEquals(4L, jump.rigId)
        assertEquals("IMPORT", jump.source)
        // Exit at the top of the climb (4000 m above the landing ground), opening 47 s later.
        assertEquals(T0 + 14_000, jump.startedAt)
        assertEquals((4000 * 3.28084).toInt(), jump.exitAltitudeFt)
        assertEquals((1695 * 3.28084).toInt(), jump.deployAltitudeFt)
        assertEquals(47, jump.freefallSeconds)
        assertEquals(339, jump.canopySeconds)
        assertEquals(50.0, jump.maxDescentRateMps!!, 0.01)
        assertTrue(jump.distanceToTargetM!! > 0)

        val points = imported.points
        assertEquals(421, points.size)
        assertEquals(listOf("CLIMB", "FREEFALL", "CANOPY", "LANDED"), points.map { it.phase }.distinct().drop(1))
        assertEquals("FREEFALL", points[14].phase)
        assertEquals("CANOPY", points[61].phase)
        assertEquals(-50.0, points[30].verticalSpeedMps, 0.0)
        assertEquals(0.0, points.last().aglM, 0.0)
    }

    @Test
    fun malformedOrJumplessFilesGiveNothing() {
        // A header without the velocity columns is not a track.
        assertTrue(FlySightParser.parse("time,lat,lon,hMSL\n2024-05-30T10:00:00Z,46,7,500\n").isEmpty())
        assertTrue(FlySightParser.parse("hello,world\n1,2\n").isEmpty())
        // Fixes standing on the ground only: parsed, but no jump in them.
        val ground = FlySightParser.parse(flySightTrack()).takeLast(20)
        assertNull(FlySightImporter.build(ground, dz, 1, null, "Belly"))
    }

    companion object {
        const val T0 = 1_717_063_200_000L // 2024-05-30T10:00:00Z

        /**
         * 421 one-second fixes over a 500 m field: 15 s climbing in the aircraft to 4500 m, 46 s of
         * freefall at 50 m/s, canopy at 5 m/s down to the ground, then 21 s standing still.
         */
        fun flySightTrack(): String = buildString {
            appendLine("time,lat,lon,hMSL,velN,velE,velD,hAcc,vAcc,sAcc,heading,cAcc,gpsFix,numSV")
            appendLine(",(deg),(deg),(m),(m/s),(m/s),(m/s),(m),(m),(m/s),(deg),(deg),,")
            for (t in 0..420) {
                val (h, vN, vD) = when {
                    t <= 14 -> Triple(4486.0 + t, 40.0, -1.0)
                    t <= 60 -> Triple(4500.0 - 50 * (t - 14), 10.0, 50.0)
                    t < 400 -> Triple(2200.0 - 5 * (t - 60), 8.0, 5.0)
                    else -> Triple(500.0, 0.0, 0.0)
                }
                val time = TrackExport.isoUtc(T0 + t * 1000L)
                appendLine("$time,${46.0 + t * 1e-5},7.0,$h,$vN,0.0,$vD,5,8,0.5,0,1,3,12")
            }
        }
    }
}
