package com.peldafen.sora.ui.compass

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.CompassMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.places.NavTarget
import com.peldafen.sora.ui.account.openTab
import com.peldafen.sora.ui.account.startApp
import com.peldafen.sora.ui.log.described
import com.peldafen.sora.ui.log.shows
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The compass screen, opened from the map's tool menu and fed by Robolectric's sensor and
 * location shadows.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class CompassScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val c = app.appContainer
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** Onboarding done, so the app opens on its tabs as it does for a returning user. */
    @Before fun start() = compose.startApp()

    private val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)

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

    @Test
    fun headingLockNorthReferenceUnitsAndTarget() {
        runBlocking { c.settings.update { it.copy(compassTrueNorth = true, compassMils = false) } }
        shadowOf(sm).addSensor(rotation)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.openTab("Map")
        // The tool row is wider than the phone: its overflow button is reached by its action.
        compose.described("More map tools").performSemanticsAction(SemanticsActions.OnClick)
        compose.shows("Compass dial, bearing lock and level", substring = true).performClick()

        // No position yet, so no declination: the heading stays magnetic.
        point(90.0)
        compose.shows("090°")
        compose.shows("E · magnetic north")

        compose.shows("Lock bearing").performClick()
        compose.shows("Bearing 090° · On course")
        point(100.0)
        compose.shows("Bearing 090° · Turn left 10°")
        compose.shows("Clear lock").performClick()

        // A fix gives the declination, and true north (the setting) applies.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.0; longitude = 7.0; accuracy = 5f; time = System.currentTimeMillis() },
        )
        compose.waitForIdle()
        val declination = GeomagneticField(46f, 7f, 0f, System.currentTimeMillis()).declination.toDouble()
        compose.shows(CompassMath.format(100.0 + declination, false))
        compose.shows("true north", substring = true)
        compose.shows("Magnetic").performClick()
        compose.shows("100°")
        compose.shows("magnetic north", substring = true)

        // A target due north (true): its bearing in magnetic degrees, then in mils.
        c.mapBus.target.value = NavTarget("Landing", GeoPoint(46.01, 7.0))
        compose.waitForIdle()
        val targetMag = CompassMath.normalize(-declination)
        val turn = abs(CompassMath.diff(100.0, targetMag)).roundToInt()
        compose.shows("Target ${CompassMath.format(targetMag, false)} · Turn left $turn°")
        compose.shows("◆ Target “Landing”: ${CompassMath.format(targetMag, false)}", substring = true)
        compose.shows("Mils").performClick()
        compose.shows("1778 mil")
        compose.shows("◆ Target “Landing”: ${CompassMath.format(targetMag, true)}", substring = true)
    }
}
