/*
 * Checks MetarRepository fetching a report from the METAR stub, and reading its cloud layers,
 * visibility and convective cloud. The parsing functions are also called on their own, with no
 * server, on hand-built input.
 */
package com.peldafen.sora.core.weather

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.stubs.MetarStub
import com.peldafen.sora.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class MetarRepositoryTest {
    private val metar = MetarRepository()

    @Test
    fun fetchesAndReadsTheLatestReport() {
        StubServer().route(MetarStub.HOST, MetarStub().put("EGLL 121250Z 24012KT 3/4SM SCT012 BKN025CB OVC040 15/08 A2992")).start().use {
            // The code is given in lower case and still finds the EGLL report.
            val report = metar.fetchMetar("egll")!!
            val layers = metar.parseCloudLayers(report.clouds)
            // SCT012 is lower, but only BKN025CB counts as the ceiling, giving 2500 ft.
            assertEquals(2500, layers.ceilingFt)
            assertEquals(3, layers.layers.size)
            // 3/4SM is 0.75 statute miles, which is about 1.207 km.
            assertEquals(0.75 * 1.609344, metar.parseVisibilityKm(report.visib!!)!!, 1e-6)
            assertTrue(MetarRepository.reportsConvectiveCloud(report.rawOb))
            // The stub holds no report for LFPG, so the fetch gives null.
            assertNull(metar.fetchMetar("LFPG"))
        }
    }

    @Test
    fun ceilingIsTheLowestBrokenOrOvercastLayer() {
        val layers = metar.parseCloudLayers(
            listOf(MetarCloud("OVC", 8000), MetarCloud("FEW", 1500), MetarCloud("BKN", 4500)),
        )
        // Layers come back sorted by base, whatever order they were given in.
        assertEquals(listOf(1500, 4500, 8000), layers.layers.map { it.base })
        assertEquals(4500, layers.ceilingFt)
        // With no broken or overcast layer, or no layer list at all, the ceiling is 0.
        assertEquals(0, metar.parseCloudLayers(listOf(MetarCloud("SCT", 2000))).ceilingFt)
        assertEquals(0, metar.parseCloudLayers(null).ceilingFt)
    }

    @Test
    fun visibilityAndConvectiveCloudAreReadFromTheReportText() {
        assertEquals(10 * 1.609344, metar.parseVisibilityKm("10+")!!, 1e-9)
        // "1 1/2" is read as a whole number plus a fraction: 1.5 miles.
        assertEquals(1.5 * 1.609344, metar.parseVisibilityKm("1 1/2")!!, 1e-9)
        assertNull(metar.parseVisibilityKm("M"))
        assertTrue(MetarRepository.reportsConvectiveCloud("KDED 121253Z 18008KT 10SM FEW035TCU 31/22 A3001"))
        // CB that appears only after RMK is ignored, in this report and the next one, which also
        // has SCT030CB after the remarks.
        assertFalse(MetarRepository.reportsConvectiveCloud("KDED 121253Z 18008KT 10SM SCT035 31/22 A3001 RMK CB DSNT W"))
        assertFalse(MetarRepository.reportsConvectiveCloud("KDED 121253Z 18008KT 10SM SCT035 31/22 A3001 RMK CBMAM DSNT SW SCT030CB"))
        assertFalse(MetarRepository.reportsConvectiveCloud(null))
    }
}
