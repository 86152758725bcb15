package com.peldafen.sora.ui.compass

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.CompassMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.places.NavTarget
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The compass screen fed by Robolectric's sensor and location shadows. It is hosted in a bare
 * activity with the app's settings, as the navigation host passes them.
 */
@RunWith(AndroidJUnit4::class)
class CompassScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val c = app.appContainer
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The bare host activity is not in the app's manifest; the package manager learns it first. */
    private val registerHost = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(registerHost).around(compose)

    private val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)

    @After fun close() = AppDatabase.closeAndReset()

    /**
     * A phone lying flat with its top edge [azimuth] degrees from magnetic north, held there long
     * enough for the screen's smoothing to settle.
     */
    private fun point(azimuth: Double) {
        val half = Math.toRadians(-azimuth) / 2
        val event = SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())).build()
        repeat(40) {
            shadowOf(sm).sendSensorEventToListeners(event)
            compose.waitForIdle()
        }
    }

    /** Waits for [text] (settings and positions arrive off the main thread), then scrolls to it. */
    private fun shows(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onNodeWithText(text, substring = substring).performScrollTo()
    }

    @Test
    fun headingLockNorthReferenceUnitsAndTarget() {
        runBlocking { c.settings.update { it.copy(compassTrueNorth = true, compassMils = false) } }
        shadowOf(sm).addSensor(rotation)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.setContent {
            c.settings.settings.collectAsState(initial = null).value?.let { CompassScreen(it, onBack = {}) }
        }

        // No position yet, so no declination: the heading stays magnetic.
        point(90.0)
        shows("090°")
        shows("E · magnetic north")

        shows("Lock bearing").performClick()
        shows("Bearing 090° · On course")
        point(100.0)
        shows("Bearing 090° · Turn left 10°")
        shows("Clear lock").performClick()

        // A fix gives the declination, and true north (the setting) applies.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.0; longitude = 7.0; accuracy = 5f; time = System.currentTimeMillis() },
        )
        compose.waitForIdle()
        val declination = GeomagneticField(46f, 7f, 0f, System.currentTimeMillis()).declination.toDouble()
        shows(CompassMath.format(100.0 + declination, false))
        shows("true north", substring = true)
        shows("Magnetic").performClick()
        shows("100°")
        shows("magnetic north", substring = true)

        // A target due north (true): its bearing in magnetic degrees, then in mils.
        c.mapBus.target.value = NavTarget("Landing", GeoPoint(46.01, 7.0))
        compose.waitForIdle()
        val targetMag = CompassMath.normalize(-declination)
        val turn = abs(CompassMath.diff(100.0, targetMag)).roundToInt()
        shows("Target ${CompassMath.format(targetMag, false)} · Turn left $turn°")
        shows("◆ Target “Landing”: ${CompassMath.format(targetMag, false)}", substring = true)
        shows("Mils").performClick()
        shows("1778 mil")
        shows("◆ Target “Landing”: ${CompassMath.format(targetMag, true)}", substring = true)
    }
}
