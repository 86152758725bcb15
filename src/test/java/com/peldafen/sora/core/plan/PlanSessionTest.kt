/*
 * Drives the planner from AppContainer under Robolectric. It covers editing a draft of anchors and
 * legs with undo and redo, restoring a draft file, routing through a stub BRouter with a
 * straight-line fallback, the analysis under each time model, saving, loading and exporting, and
 * navigation. Each test brings the network online first. Planner work moves between threads, so
 * tests wait with PlanFixtures.settle until plan.state is complete or holds an analysis. Routed
 * tests run their StubServer inside use, so its routes end with the test.
 */
package com.peldafen.sora.core.plan

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.io.ExportFormat
import com.peldafen.sora.core.places.io.PlaceFormats
import com.peldafen.sora.core.places.toParsed
import com.peldafen.sora.stubs.BRouterStub
import com.peldafen.sora.stubs.ElevationStub
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.plan.exportPlacemarkEffect
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.File

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PlanSessionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every test instance gets its own container and planner.
     */
    private val container = AppContainer(app)
    private val plan = container.planner

    @Before
    fun online() = PlanFixtures.goOnline(app)

    private fun names() = plan.state.value.draft.anchors.map { it.name }

    /** Every leg is a two-point line between its own anchors, drawn by the straight engine. */
    private fun assertStraightLegs() {
        // Leg i must run from anchor i to anchor i + 1; a null note means no routing failure was
        // recorded.
        val st = plan.state.value
        st.legs.forEachIndexed { i, l ->
            val leg = l.leg!!
            assertEquals(Engine.STRAIGHT, leg.engine)
            assertNull(leg.note)
            assertEquals(listOf(st.draft.anchors[i].geo, st.draft.anchors[i + 1].geo), listOf(leg.point(0), leg.point(leg.size - 1)))
            assertEquals(2, leg.size)
        }
    }

    /**
     * accept lets a caller wait for a newer analysis than one it already holds, compared by
     * identity.
     */
    private fun awaitAnalysis(accept: (RouteAnalysis) -> Boolean = { true }): RouteAnalysis {
        PlanFixtures.settle { plan.state.value.analysis?.let(accept) == true }
        return plan.state.value.analysis!!
    }

    @Test
    fun editsAMultiLegPlanDrawnWithStraightLegs() {
        plan.setDrawMode(LegMode.STRAIGHT)
        plan.addPoint(PlanFixtures.HUT, "Hut")
        plan.addPoint(PlanFixtures.ALP, "Alp")
        plan.addPoint(PlanFixtures.SUMMIT, "Summit")
        PlanFixtures.settle { plan.state.value.complete }
        assertEquals(2, plan.state.value.legs.size)
        assertStraightLegs()

        // Anchor 1 is selected, then moved to the lake.
        plan.select(1)
        plan.moveSelected(PlanFixtures.LAKE)
        PlanFixtures.settle { plan.state.value.complete }
        assertEquals(PlanFixtures.LAKE, plan.state.value.draft.anchors[1].geo)
        assertStraightLegs()

        plan.delete(1)
        assertEquals(listOf("Hut", "Summit"), names())
        plan.undo()
        assertEquals(listOf("Hut", "Alp", "Summit"), names())
        plan.redo()
        assertEquals(listOf("Hut", "Summit"), names())
        // This undo brings back all three anchors before the reverse.
        plan.undo()

        plan.reverse()
        assertEquals(listOf("Summit", "Alp", "Hut"), names())
        // A round trip appends the first anchor again, so there is one more leg.
        plan.roundTrip()
        PlanFixtures.settle { plan.state.value.complete }
        assertEquals(listOf("Summit", "Alp", "Hut", "Summit"), names())
        assertEquals(3, plan.state.value.legs.size)
        assertStraightLegs()
    }

    @Test
    fun aRestoredDraftWithoutLegModesTakesANewEnd() {
        // A draft file whose legs carry no stored mode: each leg reads as AUTO.
        val anchors = listOf(PlanFixtures.HUT, PlanFixtures.ALP, PlanFixtures.SUMMIT)
            .mapIndexed { i, p -> """{"id":${i + 1},"lat":${p.lat},"lon":${p.lon}}""" }
        File(app.filesDir, "plan").mkdirs()
        // The anchors carry only ids and coordinates, and the draft has no leg modes.
        File(app.filesDir, "plan/draft.json").writeText("""{"draft":{"anchors":$anchors,"nextId":4}}""")
        // A fresh container reads this draft from the files directory.
        val restored = AppContainer(app).planner
        PlanFixtures.settle { restored.state.value.draft.anchors.size == 3 }

        restored.setEnd(PlanFixtures.LAKE, "Lake")
        val draft = restored.state.value.draft
        assertEquals(PlanFixtures.LAKE, draft.anchors.last().geo)
        // Two modes remain, so setEnd replaced the last anchor rather than adding one.
        assertEquals(listOf(LegMode.AUTO, LegMode.AUTO), draft.modes)
    }

    @Test
    fun routesThroughTheWebRouterFallsBackToAStraightLineAndRetries() {
        // No routes are registered, so every routing request fails.
        StubServer().start().use { server ->
            // No router answers: the leg is drawn straight and carries the failure.
            plan.addPoint(PlanFixtures.HUT_OFF_PATH, "Hut")
            plan.addPoint(PlanFixtures.SUMMIT, "Summit")
            PlanFixtures.settle { plan.state.value.complete }
            val failed = plan.state.value.legs.single().leg!!
            assertEquals(Engine.STRAIGHT, failed.engine)
            // The note is passed as the message so a failure shows its text.
            assertTrue(failed.note!!, failed.note!!.startsWith("Routing unavailable"))

            // The router stub is added to the running server; the retry then reaches it.
            server.route(BRouterStub.HOST, BRouterStub(PlanFixtures.network()))
            plan.retryFailed()
            // Waits until the retried leg has completed without a failure note.
            PlanFixtures.settle { plan.state.value.complete && plan.state.value.legs.single().leg?.note == null }
            val leg = plan.state.value.legs.single().leg!!
            assertEquals(Engine.BROUTER_WEB, leg.engine)
            // The hut lies off the network: an off-path connector joins it to the four nodes.
            assertEquals(5, leg.size)
            assertTrue(leg.runs.first().offPath)
            assertEquals(PlanFixtures.SUMMIT, leg.point(leg.size - 1))
        }
    }

    @Test
    fun analysesDistanceClimbsAndTheTimeOfEachModel() {
        StubServer().route(BRouterStub.HOST, BRouterStub(PlanFixtures.network())).start().use {
            plan.addPoint(PlanFixtures.HUT, "Hut")
            plan.addPoint(PlanFixtures.SUMMIT, "Summit")
            val din = awaitAnalysis()
            // The hut and the summit are 0.015° of latitude apart, about 1668 m.
            assertEquals(1668.0, din.stats.lengthM, 5.0)
            // The network climbs from the hut's 500 m to the summit's 700 m with no descent.
            assertEquals(200.0, din.stats.gainM!!, 10.0)
            assertEquals(0.0, din.stats.lossM!!, 1.0)
            assertEquals(EleSource.ROUTER, din.eleSource)
            assertEquals(1, din.climbs.size)
            assertEquals(listOf("track", "path"), din.wayTypes.map { it.cls.key })
            // The path's sac_scale mountain_hiking tag shows up as class T2.
            assertTrue(din.sac.any { it.cls.key == "T2" })
            // DIN 33466: 1.67 km at 4 km/h (0.42 h) and 200 m at 300 m/h (0.67 h) → 0.67 + 0.42 / 2.
            assertEquals(0.875 * 3600, din.stats.timeS, 90.0)

            // Changing the time model setting triggers a new analysis.
            runBlocking { container.settings.update { it.copy(planTimeModel = TimeModel.NAISMITH.name) } }
            // 5 km/h plus an hour per 600 m of ascent.
            assertEquals((1.668 / 5 + 200.0 / 600) * 3600, awaitAnalysis { it !== din }.stats.timeS, 90.0)
            // Kept so the next wait can tell the Tobler result apart from this one.
            val naismith = plan.state.value.analysis!!

            runBlocking { container.settings.update { it.copy(planTimeModel = TimeModel.TOBLER.name) } }
            // Tobler at 12 %: 6·e^(−3.5·0.17) ≈ 3.3 km/h.
            assertEquals(1.668 / 3.31 * 3600, awaitAnalysis { it !== naismith }.stats.timeS, 120.0)
        }
    }

    @Test
    fun savesLoadsByIdAndExportsGpx() {
        StubServer().route(BRouterStub.HOST, BRouterStub(PlanFixtures.network())).start().use {
            plan.addPoint(PlanFixtures.HUT, "Hut")
            plan.addPoint(PlanFixtures.SUMMIT, "Summit")
            awaitAnalysis()
            // save returns the new placemark's id, which must not be null.
            val id = runBlocking { plan.save("Summit path") }!!

            plan.reset()
            assertTrue(runBlocking { plan.load(id) })
            val st = plan.state.value
            assertEquals(listOf("Hut", "Summit"), names())
            // The loaded draft remembers the placemark it came from.
            assertEquals(id, st.draft.sourcePlacemarkId)
            assertEquals(Engine.BROUTER_WEB, st.legs.single().leg!!.engine)
            assertEquals("Summit path", runBlocking { plan.analyzeSaved(id) }!!.name)

            // The detail screen's Export hands the stored route to the export dialog.
            val pin = mutableStateOf<PlacemarkEntity?>(null)
            // Fills pin with the stored placemark, as the export dialog would receive it.
            runBlocking { exportPlacemarkEffect(id, plan, "Summit path", container, pin) }
            val gpx = PlaceFormats.export(ExportFormat.GPX, pin.value!!.name, listOf(pin.value!!.toParsed())).decodeToString()
            assertTrue(gpx, gpx.contains("<name>Summit path</name>"))
            // Stored simplified: the collinear node between alp and summit goes, the way change stays.
            val lats = Regex("""<rtept lat="([0-9.]+)"""").findAll(gpx).map { it.groupValues[1] }.toList()
            // Latitudes are written with seven decimals: hut, alp and summit, with the col left
            // out.
            assertEquals(listOf("47.0000000", "47.0050000", "47.0150000"), lats)
            assertTrue(gpx, gpx.contains("<ele>700.0</ele>"))
        }
    }

    @Test
    fun navigatingAlongThePlanSetsTheMapTarget() {
        // The terrain climbs 20 m per 0.001° north: 300 m from the hut to the summit.
        val terrain = ElevationStub { lat, _ -> 500.0 + (lat - PlanFixtures.HUT.lat) * 20_000 }
        StubServer().route(ElevationStub.TERRARIUM_HOST, terrain).start().use {
            plan.setDrawMode(LegMode.STRAIGHT)
            plan.addPoint(PlanFixtures.HUT, "Hut")
            plan.addPoint(PlanFixtures.SUMMIT, "Summit")
            // A straight line has no heights of its own: the analysis takes the terrain's.
            val analysis = awaitAnalysis()
            // The line climbs 0.015° × 20 000 = 300 m.
            assertEquals(EleSource.TERRAIN, analysis.eleSource)
            assertEquals(300.0, analysis.stats.gainM!!, 10.0)
            plan.navigate("Summit path")
            // navigate publishes the plan's path and name as the map bus target.
            val target = container.mapBus.target.value!!
            assertEquals("Summit path", target.name)
            assertEquals(PlanFixtures.HUT, target.path.first())
            assertEquals(PlanFixtures.SUMMIT, target.path.last())
        }
    }
}
