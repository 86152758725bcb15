package com.peldafen.sora.core.data

import com.peldafen.sora.core.calc.CanopyModel
import com.peldafen.sora.core.calc.JumpType
import com.peldafen.sora.core.calc.LicenceLevel
import com.peldafen.sora.core.calc.PersonalLimits
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.WingLoading
import com.peldafen.sora.core.maps.MapLayerConfig
import com.peldafen.sora.core.maps.MapSource
import com.peldafen.sora.core.weather.WeatherModel
import com.peldafen.sora.ui.theme.ThemeMode

/**
 * The user's preferences and manual canopy estimates. The manual values are the
 * fallback glide model and are used until enough samples have been learned.
 */
data class Settings(
    val onboardingDone: Boolean = false,
    val disclaimerAccepted: Boolean = false,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val units: UnitPrefs = UnitPrefs(),
    val licence: LicenceLevel = LicenceLevel.A,
    val limits: PersonalLimits = PersonalLimits.suggestedFor(LicenceLevel.A),
    val exitAltitudeFt: Int = 13_000,
    val breakoffFt: Int = 5_000,
    val deployFt: Int = 3_500,
    val canopySqft: Int = 190,
    val exitWeightKg: Double = 85.0,
    val activeDzId: Long? = null,
    val emergencyName: String = "",
    val emergencyPhone: String = "",
    val weatherModel: WeatherModel = WeatherModel.BEST_MATCH,
    val defaultJumpType: JumpType = JumpType.BELLY,
    /** Show gear maintenance reminders. */
    val gearReminders: Boolean = true,

    // Manual canopy estimates (fallback glide model: horizontal airspeed + descent rate).
    val canopyAirspeedMps: Double = 12.0,
    val canopyDescentMps: Double = 5.0,

    // Learned canopy performance (null until learned).
    val learnedAirspeedMps: Double? = null,
    val learnedDescentMps: Double? = null,
    val learnedSamples: Int = 0,

    // Pattern & audio coaching.
    val patternEntryFt: Int = 1_000,
    val patternBaseFt: Int = 600,
    val patternFinalFt: Int = 300,
    val audioCoach: Boolean = true,
    /** Speak altitude callouts during freefall. */
    val freefallCallouts: Boolean = false,

    // Jump-run / exit planning.
    val jumpRunAirspeedKt: Int = 80,
    val groupSeparationM: Int = 300,
    val openUpwindM: Int = 0,

    // Currency window in days.
    val currencyDays: Int = 60,

    /** IDs of completed tutorial steps. */
    val progressDone: Set<String> = emptySet(),

    /** User's Windy API key (empty when not set). */
    val windyApiKey: String = "",

    /** Map overlay configuration. */
    val mapConfig: MapLayerConfig = MapLayerConfig(),

    /** User-added custom map sources. */
    val customSources: List<MapSource> = emptyList(),

    /** Map orientation mode. */
    val mapOrientation: String = "NORTH",

    /** Coordinate readout format. */
    val coordFormat: String = "DD",

    /** Show a coordinate grid overlay on the map. */
    val showGrid: Boolean = false,

    /** The map tab's one-tap quick-action bar — which tools to show + their order. */
    val quickActions: List<String> = listOf(
        "LAYERS", "PLACES", "ADD", "MEASURE", "PLAN", "SEARCH", "TARGET", "RECORD", "DOWNLOAD",
    ),

    // Track recording GPS thresholds.
    val recordIntervalS: Int = 2,
    val recordMinDistanceM: Int = 5,
    /** Vibrate when a navigation alert fires. */
    val navAlerts: Boolean = true,

    /** Draw topographic contour lines on the map. */
    val showContours: Boolean = false,
    /** Contour interval in metres (smaller = more lines). */
    val contourIntervalM: Int = 20,

    /** Warn when GPS signal degrades. */
    val gpsLossWarning: Boolean = true,

    /** Altitude source (AUTO by default). */
    val altitudeSource: String = "AUTO",

    /** Count steps with the device pedometer. */
    val countSteps: Boolean = true,

    /** Point the compass at true north instead of magnetic north. */
    val compassTrueNorth: Boolean = true,

    /** Show the compass bearing in mils instead of degrees. */
    val compassMils: Boolean = false,

    /** Draw the heading cone on the map. */
    val headingCone: Boolean = true,

    /** Draw terrain slope shading on the map. */
    val showSlope: Boolean = false,

    /** Display name used in rankings. */
    val profileName: String = "",

    /** Let this profile appear in the rankings. */
    val showInRankings: Boolean = false,

    /** Push alert for tomorrow's jump window. */
    val alertTomorrowWindow: Boolean = true,
    /** Push alert when conditions change. */
    val alertConditionsChange: Boolean = true,

    /** Show earned badges on the public profile. */
    val showBadgesPublic: Boolean = true,

    // Plan-tab planner settings.
    val planProfile: String = "HIKING",
    val planUseBRouterApp: Boolean = true,
    val planOnlineRouting: Boolean = true,
    val planTimeModel: String = "DIN",
    val planPace: Double = 1.0,
    val planColorBy: String = "GRADE",
    val plan3dExaggeration: Double = 1.5,
    val plan3dBase: String = "IMAGERY",
) {
    // This is recomputed from exitWeightKg and canopySqft on every read, so a copy() that changes
    // either field never leaves a stale loading. The nullable result from WingLoading.of is passed
    // through unchanged, and callers must handle null.
    val wingLoading: Double? get() = WingLoading.of(exitWeightKg, canopySqft)

    /**
     * The glide model to plan with: learned performance once it's trusted, otherwise the
     * manual estimates.
     */
    val canopy: CanopyModel
        get() =
            if (learnedSamples >= 3 && learnedAirspeedMps != null && learnedDescentMps != null) {
                // Learned values are used only when both are non-null and at least three samples
                // back them. Both values are vals in this class, so Kotlin smart-casts them to
                // Double here without a copy or a double-bang. If learnedSamples reaches 3 while
                // either value is still null, the model quietly falls back to the manual estimates
                // rather than mixing a learned value with a manual one.
                CanopyModel(learnedAirspeedMps, learnedDescentMps, learned = true)
            } else {
                // This is the manual model, tagged learned = false so callers can tell which
                // source is in use. With the defaults, two samples with both learned values set
                // still plan with 12.0 m/s airspeed and 5.0 m/s descent. A third sample switches
                // the model to the learned figures.
                CanopyModel(canopyAirspeedMps, canopyDescentMps, learned = false)
            }
}
