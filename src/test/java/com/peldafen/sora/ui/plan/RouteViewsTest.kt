/*
 * Builds a two-point plan with the app container's planner and checks two results made from its
 * route analysis: the 3D view's data and page, served by Plan3dServer's request loader, and one
 * offline map area downloaded along the route. Each test first calls plannedRoute, which waits
 * until the planner has an analysis. The container is built straight on a plain Application, with
 * no activity, and the loader is asked for its URLs directly. JUnit makes a new instance of the
 * class for each test, so each test gets its own container and planner.
 */
package com.peldafen.sora.ui.plan

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.MapCatalog
import com.peldafen.sora.core.plan.LegMode
import com.peldafen.sora.core.plan.PlanFixtures
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.web.Plan3dBase
import com.peldafen.sora.core.plan.web.Plan3dServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The route's 3D view and its offline maps, from a planned route. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class RouteViewsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val container = AppContainer(app)
    private val plan = container.planner

    private fun plannedRoute(): RouteAnalysis {
        // Set before the points are added, so the one leg from the hut to the summit is drawn as a
        // straight line.
        plan.setDrawMode(LegMode.STRAIGHT)
        plan.addPoint(PlanFixtures.HUT, "Hut")
        plan.addPoint(PlanFixtures.SUMMIT, "Summit")
        // The analysis appears some time after the points are added; reading it at once could give
        // null, and the !! below would throw.
        PlanFixtures.settle { plan.state.value.analysis != null }
        return plan.state.value.analysis!!
    }

    @Test
    fun theThreeDViewServesThePlanDataAndItsPage() {
        val analysis = plannedRoute()
        // The server's map lookup resolves a base id through MapCatalog with an empty list of
        // extra entries.
        val server = Plan3dServer(app, container.elevation) { MapCatalog.find(it, emptyList()) }
        // After this call the server answers for the plan's data, and the request below reads that
        // data back.
        val data = buildRoute3DData(
            analysis, plan.state.value.draft, Settings(),
            mutableStateOf(Plan3dBase.TOPO), mutableFloatStateOf(2f), server,
        )
        // The !! also asserts that the loader handles this URL under the server's origin; a URL it
        // does not handle would make the test throw here.
        val served = server.loader.shouldInterceptRequest(Uri.parse("${Plan3dServer.ORIGIN}/plan/data.json"))!!
        val json = Json.parseToJsonElement(served.data.readBytes().decodeToString()).jsonObject
        // The served JSON has one coordinate for each entry of sampleOf, one anchor label for each
        // of the two points, and the base as its enum name.
        assertEquals(data.sampleOf.size, json["coords"]!!.jsonArray.size)
        assertEquals(listOf("S", "F"), json["anchors"]!!.jsonArray.map { it.jsonObject["label"]!!.jsonPrimitive.content })
        assertEquals("TOPO", json["base"]!!.jsonPrimitive.content)

        // The page must refer to the data path, so that it loads its data from the same origin the
        // loader serves.
        val page = server.loader.shouldInterceptRequest(Uri.parse(Plan3dServer.PAGE))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.readBytes().decodeToString().contains("/plan/data.json"))
    }

    @Test
    fun downloadsTheMapsAlongTheRoute() {
        val analysis = plannedRoute()
        val area = runBlocking { routeMapAreaAround(analysis, 1000.0, 14) }
        // The first catalog base that allows offline use; its id is the only one in the selected
        // set passed below.
        val base = MapCatalog.bases(emptyList()).first { it.offlineAllowed }
        val messages = mutableListOf<String>()
        runBlocking {
            // "Summit path" becomes the start of the region's name, followed by the base's name,
            // as the assertion after the download checks.
            prefetchAndDownloadRouteMaps(
                false, container, analysis, 1500.0, true, area, { messages += it }, {}, "Summit path", 8, 14,
                listOf(base), emptyList(), null, mutableStateOf(setOf(base.id)), mutableStateOf(emptySet()),
                mutableStateOf(false),
            )
        }
        // The area is registered some time after the call returns, so the test polls for it.
        PlanFixtures.settle { container.offlineMaps.areas.value.isNotEmpty() }
        val region = container.offlineMaps.areas.value.single()
        assertEquals("Summit path · ${base.name}", region.meta.name)
        // The region must reach at least from the hut's latitude up to the summit's.
        assertTrue(region.meta.north >= PlanFixtures.SUMMIT.lat && region.meta.south <= PlanFixtures.HUT.lat)
        // The messages are passed as the assertion text, so a failure shows what was reported.
        assertTrue(messages.toString(), messages.any { it.startsWith("Downloading 1 map") })
    }
}
