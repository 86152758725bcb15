/*
 * Checks PlaceLayers.summary and PlaceLayers.measure on a 500 m square built with
 * GeoMath.destination. summary returns the path length together with the enclosed area, and the
 * area is null when not asked for. measure returns GeoJSON whose features carry labels made by the
 * formatter it is given, and the labels lambda reads those labels back.
 */
package com.peldafen.sora.core.maps

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Measuring on the map: leg lengths, total distance and the enclosed area. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class MeasureTest {
    // A square with 500 m sides.
    private val a = GeoPoint(46.0, 8.0)
    /**
     * b lies 500 m east of a.
     */
    private val b = GeoMath.destination(a, 90.0, 500.0)
    /**
     * c lies 500 m north of b, and d 500 m north of a, so a, b, c, d run round the square. Open,
     * that is three legs or 1500 m; closed, four legs or 2000 m, enclosing 500 × 500 = 250 000 m².
     */
    private val c = GeoMath.destination(b, 0.0, 500.0)
    private val d = GeoMath.destination(a, 0.0, 500.0)

    @Test
    fun distanceAndArea() {
        val (open, noArea) = PlaceLayers.summary(listOf(a, b, c, d), area = false)
        assertEquals(1500.0, open, 1.0)
        assertNull(noArea)
        val (closed, area) = PlaceLayers.summary(listOf(a, b, c, d), area = true)
        assertEquals(2000.0, closed, 1.0)
        assertEquals(250_000.0, area!!, 250.0)
        // A ring given with its closing point repeated measures the same.
        assertEquals(area, PlaceLayers.summary(listOf(a, b, c, d, a), area = true).second!!, 1e-6)
    }

    @Test
    fun everyLegIsLabelledAndAnAreaClosesItsRing() {
        val labels = { json: String ->
            Json.parseToJsonElement(json).jsonObject["features"]!!.jsonArray
                .mapNotNull { it.jsonObject["properties"]!!.jsonObject["label"]?.jsonPrimitive?.content }
        }
        // Arguments are the points, whether to close the ring, an optional cursor point and a
        // colour; the formatter rounds the metres.
        assertEquals(listOf("500 m", "500 m", "500 m"), labels(PlaceLayers.measure(listOf(a, b, c, d), false, null, "#f00") { "${Math.round(it)} m" }))
        // Closing the ring adds the d→a leg, giving four labels.
        assertEquals(4, labels(PlaceLayers.measure(listOf(a, b, c, d), true, null, "#f00") { "${Math.round(it)} m" }).size)
        // The rubber band to the cursor gets its own label.
        assertEquals("500 m", labels(PlaceLayers.measure(listOf(a), false, b, "#f00") { "${Math.round(it)} m" }).single())
    }
}
