package com.peldafen.sora.ui.places

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.places.points
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.openTab
import com.peldafen.sora.ui.account.shown
import com.peldafen.sora.ui.account.startApp
import com.peldafen.sora.ui.account.tap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Editing a place's geometry and its proximity alert on its page, reached from the map's Places sheet. */
@RunWith(AndroidJUnit4::class)
class PlaceEditsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    // Nothing leaves this machine; elevation lookups find no server and stay empty.
    private val server = StubServer().start()
    private val c get() = rule.activity.appContainer

    @After
    fun tearDown() {
        server.close()
        AppDatabase.closeAndReset()
    }

    private fun add(type: PlaceType, name: String, vararg pts: PlacePoint) = runBlocking { c.places.add(type, name, pts.toList()) }

    private fun stored(id: Long) = runBlocking { c.places.get(id) }!!

    /** Map tab, its "Places" action, then the only place's "Details". */
    private fun openPage() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        rule.startApp()
        rule.openTab("Map")
        rule.onNodeWithContentDescription("Places").performClick()
        rule.eventually { rule.shown("Details") }
        rule.tap("Details")
    }

    @Test
    fun movesAPointOfARoute() {
        val id = add(PlaceType.ROUTE, "Ridge", PlacePoint(46.0, 7.0, 1000.0), PlacePoint(46.001, 7.0, 1001.0))
        openPage()
        rule.eventually { rule.shown("Edit points (2)") }
        rule.tap("Edit points (2)")
        rule.onNodeWithText("2 · ", substring = true).performScrollTo().performClick()
        rule.onNode(hasText("Coordinates") and hasSetTextAction()).performTextReplacement("46.002, 7.003")
        rule.tap("Move")
        rule.eventually { stored(id).points[1].let { it.lat == 46.002 && it.lon == 7.003 } }
        // The other point stays; with no elevation to be had, the moved one keeps its old one.
        assertEquals(listOf(PlacePoint(46.0, 7.0, 1000.0), PlacePoint(46.002, 7.003, 1001.0)), stored(id).points)
    }

    @Test
    fun setsAndClearsAWaypointsProximityAlert() {
        val id = add(PlaceType.WAYPOINT, "Windsock", PlacePoint(46.002, 7.0))
        openPage()
        val radius = Units.distance(100.0, runBlocking { c.settings.current() }.units)
        rule.eventually { rule.shown(radius) }
        rule.tap(radius)
        rule.eventually { stored(id).alertRadiusM == 100.0 }
        // The recorder service's alerts read the waypoints that have a radius.
        assertEquals(listOf(id), runBlocking { c.places.alertWaypoints() }.map { it.id })
        rule.tap("Off")
        rule.eventually { stored(id).alertRadiusM == null }
    }
}
