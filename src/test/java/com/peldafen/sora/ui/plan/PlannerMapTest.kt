package com.peldafen.sora.ui.plan

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.plan.Engine
import com.peldafen.sora.core.plan.PlanFixtures
import com.peldafen.sora.stubs.BRouterStub
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.openTab
import com.peldafen.sora.ui.account.shown
import com.peldafen.sora.ui.account.startApp
import com.peldafen.sora.ui.account.tap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.TimeZone

/**
 * The route planner from the map: the Plan action, points tapped on the map (MapLibre's stand-in,
 * touched through its view) and routed by the BRouter web stand-in over [PlanFixtures.network], a
 * tap on a point that selects it and one on a straight leg that splits it, undo, save with a name,
 * and the saved route opened again from its page in Places.
 */
@RunWith(AndroidJUnit4::class)
class PlannerMapTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().route(BRouterStub.HOST, BRouterStub(PlanFixtures.network())).start()
    private val c get() = rule.activity.appContainer
    private val col = GeoPoint(47.0100, 11.0000)

    /** East of the col, off every way, for a straight leg. */
    private val east = GeoPoint(47.0100, 11.0120)

    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        server.close()
        TimeZone.setDefault(zone)
    }

    private fun mapView(): MapView {
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)!!
    }

    private fun map(): MapLibreMap { var m: MapLibreMap? = null; mapView().getMapAsync { m = it }; return m!! }

    /** A finger tapping the map at [p]; the tap is confirmed once the double-tap time has passed. */
    private fun tapMap(p: GeoPoint) {
        val at = map().projection.toScreenLocation(LatLng(p.lat, p.lon))
        val t = SystemClock.uptimeMillis()
        mapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        mapView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    private fun plan() = c.planner.state.value

    @Test
    fun plansOnTheMapSavesAndReopensFromPlaces() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        PlanFixtures.goOnline(rule.activity.application)
        rule.startApp()
        // The map opens on the active drop zone, here at the alp.
        runBlocking { c.dropZones.create("Alp", PlanFixtures.ALP) }
        rule.openTab("Map")
        rule.eventually {
            val target = runCatching { map().takeIf { it.style != null }?.cameraPosition?.target }.getOrNull()
            target != null && Math.abs(target.latitude - PlanFixtures.ALP.lat) < 1e-6
        }

        rule.onNodeWithContentDescription("Plan").performScrollTo().performClick()
        rule.eventually { rule.shown("Tap the map to set the start, or choose it above.") }
        tapMap(PlanFixtures.HUT)
        tapMap(PlanFixtures.ALP)
        tapMap(col)
        rule.eventually { plan().complete && plan().draft.anchors.size == 3 }
        // Both legs came from the web router, along the network's track and path.
        assertEquals(listOf(Engine.BROUTER_WEB, Engine.BROUTER_WEB), plan().legs.map { it.leg?.engine })
        assertTrue(server.requests.any { it.host == BRouterStub.HOST })
        // The plan's three points are drawn on the map.
        rule.eventually {
            val json = (map().style?.getSource("g-plan") as? GeoJsonSource)?.geoJson.orEmpty()
            runCatching { FeatureCollection.fromJson(json).features().orEmpty() }.getOrDefault(emptyList())
                .count { it.hasProperty("plan") && it.getStringProperty("plan") == "anchor" } == 3
        }
        // A tap on a point that lies on a routed leg (the alp ends the first and starts the second)
        // selects it and adds none; a second tap lets it go.
        tapMap(PlanFixtures.ALP)
        rule.eventually { plan().selected != null || plan().draft.anchors.size != 3 }
        assertEquals(1, plan().selected)
        assertEquals(3, plan().draft.anchors.size)
        tapMap(PlanFixtures.ALP)
        rule.eventually { plan().selected == null }
        // "Straight" draws the next leg as a dashed straight line; a tap on it splits it with a via
        // point between its ends, as for any leg of the route.
        rule.onNode(hasText("Straight") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        tapMap(east)
        rule.eventually {
            val json = (map().style?.getSource("g-plan_dashed") as? GeoJsonSource)?.geoJson.orEmpty()
            runCatching { FeatureCollection.fromJson(json).features().orEmpty() }.getOrDefault(emptyList())
                .any { it.hasProperty("leg") && it.getNumberProperty("leg").toInt() == 2 }
        }
        assertEquals(Engine.STRAIGHT, plan().legs[2].leg?.engine)
        tapMap(GeoPoint(col.lat, (col.lon + east.lon) / 2))
        rule.eventually { plan().draft.anchors.size == 5 }
        assertEquals(col.lon + (east.lon - col.lon) / 2, plan().draft.anchors[3].geo.lon, 1e-4)
        assertEquals(east.lon, plan().draft.anchors[4].geo.lon, 1e-4)
        // Back to the three routed points.
        rule.onNodeWithContentDescription("Undo").performClick()
        rule.eventually { plan().draft.anchors.size == 4 }
        rule.onNodeWithContentDescription("Undo").performClick()
        rule.eventually { plan().draft.anchors.size == 3 && plan().complete }

        rule.onNodeWithContentDescription("Undo").performClick()
        rule.eventually { plan().draft.anchors.size == 2 && plan().complete }
        // Through its click action: the panel's row scrolls sideways inside the panel's own scroll,
        // and performScrollTo moves only the inner one.
        rule.onNode(hasText("Save") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // The name prompt is a dialog, with nothing to scroll.
        rule.onNode(hasText("Name") and hasSetTextAction()).performTextReplacement("Alp walk")
        rule.onAllNodes(hasText("Save") and hasClickAction()).onLast().performClick()
        rule.eventually { rule.shown("Saved “Alp walk” in Places") }
        val saved = runBlocking { c.places.observeVisible().first() }.single()
        assertEquals(PlaceType.ROUTE, saved.placeType)
        assertEquals("Alp walk", saved.name)

        // Places → the route's page → its plan: the saved route's detail.
        rule.onNodeWithContentDescription("Places").performScrollTo().performClick()
        rule.eventually { rule.shown("Details") }
        rule.tap("Details")
        rule.eventually { rule.shown("Route plan") }
        rule.tap("Route plan")
        rule.eventually { rule.shown("3D view") && rule.shown("Alp walk") }

        // Leaving at 23:00 Tyrol time the walk ends after dark in any season: Navigate asks first,
        // and starting anyway navigates along the saved route. Both buttons sit in rows that
        // scroll sideways.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"))
        rule.onNodeWithText("Pick date").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithContentDescription("23 hours").performSemanticsAction(SemanticsActions.OnClick)
        rule.tap("Set")
        rule.eventually { rule.shown("23:00") && rule.shown("⚠ You'd arrive after dark — start earlier or shorten the route.") }
        rule.onNodeWithText("Navigate").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.tap("Start riding")
        assertEquals(saved.id, c.mapBus.target.value?.placemarkId)
    }
}
