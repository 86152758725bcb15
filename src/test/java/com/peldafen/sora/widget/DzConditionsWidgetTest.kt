/*
 * Renders the conditions widget for a newly created drop zone and checks the texts it shows: a GO
 * verdict, the zone's name, wind and gust, the landing line and its age. The weather is refreshed
 * from a stubbed forecast while the stub server is up. The widget is composed only after the
 * server is closed, so what it shows must come from what that refresh stored.
 */
package com.peldafen.sora.widget

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.SoraApplication
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.weather.WeatherModel
import com.peldafen.sora.core.weather.forecastPoint
import com.peldafen.sora.stubs.OpenMeteoStub
import com.peldafen.sora.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DzConditionsWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<SoraApplication>()

    /**
     * Collects the text of every TextView in the tree, depth first in child order; any other kind
     * of view adds nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @OptIn(ExperimentalGlanceApi::class)
    @Test
    fun showsStatusWindLandingAndAgeOfTheActiveDropZone() = runBlocking {
        val c = app.appContainer
        // The stub answers the forecast host with 8 kt wind gusting 12 kt at the zone's point, and
        // use closes the server when the block ends.
        StubServer().route(OpenMeteoStub.HOST, OpenMeteoStub().put(forecastPoint(50.97, -0.19, windKt = 8.0, gustKt = 12.0))).start().use {
            c.dropZones.create("Weald", GeoPoint(50.97, -0.19))
            c.conditions.refresh(c.dropZones.active()!!, WeatherModel.BEST_MATCH)
        }
        // Composes the widget at a fixed 250×110 dp size into RemoteViews, then inflates them into
        // a real view tree so its texts can be read.
        val views = DzConditionsWidget().compose(app, size = DpSize(250.dp, 110.dp))
        val shown = texts(views.apply(app, FrameLayout(app)))
        assertTrue(shown.toString(), "✓ GO" in shown)
        assertTrue(shown.toString(), "Weald" in shown)
        assertTrue(shown.toString(), "Wind 270° 8 kt G12 kt" in shown)
        // Only the start of the landing line is pinned; the exit part after it is left free.
        assertTrue(shown.toString(), shown.any { it.startsWith("Land 270° · Exit ") })
        assertTrue(shown.toString(), "Updated now" in shown)
    }
}
