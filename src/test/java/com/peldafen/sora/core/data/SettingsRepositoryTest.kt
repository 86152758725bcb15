/*
 * Checks that SettingsRepository writes a fully populated Settings value and that a second
 * repository built on the same application reads back exactly that value. Each step creates a new
 * SettingsRepository, so an assertion can only pass if the value survived in storage rather than
 * in one object's memory. The steps run in a fixed order inside one runBlocking body: a full
 * update, a read, an update that nulls fields, another read, then a clear. Each stage starts from
 * whatever the previous one left.
 */
package com.peldafen.sora.core.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.calc.AltitudeUnit
import com.peldafen.sora.core.calc.DistanceUnit
import com.peldafen.sora.core.calc.JumpType
import com.peldafen.sora.core.calc.LicenceLevel
import com.peldafen.sora.core.calc.PersonalLimits
import com.peldafen.sora.core.calc.SpeedUnit
import com.peldafen.sora.core.calc.TempUnit
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.maps.LayerLook
import com.peldafen.sora.core.maps.MapLayerConfig
import com.peldafen.sora.core.maps.MapSource
import com.peldafen.sora.core.maps.OverlaySetting
import com.peldafen.sora.core.maps.SourceKind
import com.peldafen.sora.core.weather.WeatherModel
import com.peldafen.sora.ui.theme.ThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Settings are stored in DataStore and read back whole by a fresh repository. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class SettingsRepositoryTest {
    /**
     * Every repository in the test is built from this one Robolectric Application, and the
     * assertions rely on each new instance seeing what earlier ones wrote.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun savedSettingsReloadInFull() = runBlocking {
        // Every field differs from its default, so a key that is written and read under
        // different names or types shows up as a mismatch.
        val saved = Settings(
            onboardingDone = true, disclaimerAccepted = true, themeMode = ThemeMode.NIGHT,
            units = UnitPrefs(AltitudeUnit.entries.last(), SpeedUnit.entries.last(), TempUnit.entries.last(), DistanceUnit.entries.last()),
            licence = LicenceLevel.entries.last(), limits = PersonalLimits(21, 26, 9, 1500, 4.5),
            exitAltitudeFt = 14_000, breakoffFt = 4_500, deployFt = 3_000, canopySqft = 150, exitWeightKg = 72.5,
            activeDzId = 7, emergencyName = "Kai", emergencyPhone = "+41 1", weatherModel = WeatherModel.ICON,
            defaultJumpType = JumpType.entries.last(), gearReminders = false, canopyAirspeedMps = 11.0,
            canopyDescentMps = 4.5, learnedAirspeedMps = 10.5, learnedDescentMps = 4.2, learnedSamples = 4,
            patternEntryFt = 900, patternBaseFt = 500, patternFinalFt = 250, audioCoach = false,
            freefallCallouts = true, jumpRunAirspeedKt = 85, groupSeparationM = 350, openUpwindM = 100,
            currencyDays = 30, progressDone = setOf("a", "b"), windyApiKey = "key",
            mapConfig = MapLayerConfig(baseId = "topo", overlays = listOf(OverlaySetting("hill", LayerLook()))),
            customSources = listOf(MapSource("my", "Mine", SourceKind.RASTER, "https://tiles.invalid/{z}/{x}/{y}.png", "me")),
            mapOrientation = "HEADING", coordFormat = "DMS", showGrid = true, quickActions = listOf("PLAN", "ADD"),
            recordIntervalS = 5, recordMinDistanceM = 10, navAlerts = false, showContours = true,
            contourIntervalM = 50, gpsLossWarning = false, altitudeSource = "GPS", countSteps = false,
            compassTrueNorth = false, compassMils = true, headingCone = false, showSlope = true,
            profileName = "kai", showInRankings = true, alertTomorrowWindow = false, alertConditionsChange = false,
            showBadgesPublic = false, planProfile = "BIKE", planUseBRouterApp = false, planOnlineRouting = false,
            planTimeModel = "TOBLER", planPace = 1.2, planColorBy = "SURFACE", plan3dExaggeration = 2.0,
            plan3dBase = "TOPO",
        )
        // update takes a transform of the current settings; ignoring the argument and returning
        // saved replaces every field at once.
        SettingsRepository(app).update { saved }
        // A fresh instance is compared, so the check covers what was written to storage, including
        // the set and list fields, and not what the first instance still held.
        assertEquals(saved, SettingsRepository(app).current())

        // Nulls remove their keys instead of leaving the old values behind.
        SettingsRepository(app).update { it.copy(activeDzId = null, learnedAirspeedMps = null) }
        // The copy keeps every other saved field, and both nulled fields held values before (7 and
        // 10.5), so a key left behind would show up as one of those numbers here.
        val reread = SettingsRepository(app).current()
        assertNull(reread.activeDzId)
        assertNull(reread.learnedAirspeedMps)

        // After a clear the limits follow the licence again.
        SettingsRepository(app).clear()
        // Before the clear, licence was the last LicenceLevel and the limits were a custom
        // 21/26/9/1500/4.5; afterwards the test expects exactly the suggestion for level A, so
        // neither stored value may survive.
        assertEquals(PersonalLimits.suggestedFor(LicenceLevel.A), SettingsRepository(app).current().limits)
    }
}
