/*
 * Maps a whole Settings snapshot to and from one Preferences DataStore file, paradrop_settings,
 * with one key per field. Reads go through read, which fills every missing or undecodable key with
 * a default, so the settings flow emits a complete Settings even on first launch or after clear.
 * Writes go through update, which rebuilds the snapshot from the preferences being edited, hands
 * it to the caller's transform and writes every field back in one edit. Enums are stored as names,
 * the weather model as its id, map config and custom sources as JSON text, and quick actions as
 * one comma-joined string.
 */
package com.peldafen.sora.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.peldafen.sora.core.calc.AltitudeUnit
import com.peldafen.sora.core.calc.DistanceUnit
import com.peldafen.sora.core.calc.JumpType
import com.peldafen.sora.core.calc.LicenceLevel
import com.peldafen.sora.core.calc.PersonalLimits
import com.peldafen.sora.core.calc.SpeedUnit
import com.peldafen.sora.core.calc.TempUnit
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.maps.MapLayerConfig
import com.peldafen.sora.core.maps.MapSource
import com.peldafen.sora.core.weather.WeatherModel
import com.peldafen.sora.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Lightweight app settings. */
private val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "paradrop_settings")

/**
 * Persists the whole [Settings] snapshot into Preferences DataStore.
 *
 * One flow emits the consistent snapshot; one [update] applies a transform
 * transactionally and persists it. Scalars map to their natural DataStore types;
 * enums/lists store their name/id strings.
 */
class SettingsRepository(private val context: Context) {

    /** Cold flow of the current settings snapshot. Collect for reactive UI. */
    val settings: Flow<Settings> = context.settingsStore.data.map { read(it) }

    /** One-shot of the current snapshot. */
    suspend fun current(): Settings = settings.first()

    /**
     * Apply [transform] to the current snapshot and persist it. DataStore's edit is
     * transactional, so concurrent updates can't interleave.
     */
    suspend fun update(transform: (Settings) -> Settings) {
        // The transform gets the snapshot read from the preferences inside this edit, not one
        // collected earlier from settings, so a value written by a concurrent update just before
        // is not lost. If transform throws, the edit commits nothing and the exception reaches the
        // caller.
        context.settingsStore.edit { prefs ->
            val next = transform(read(prefs))
            // Every field is written on each update, including unchanged ones, so after the first
            // update each non-nullable key exists and read no longer needs its default. A Settings
            // field missing from this list is never stored and always reads back as its default.
            prefs[Keys.onboardingDone] = next.onboardingDone
            prefs[Keys.disclaimerAccepted] = next.disclaimerAccepted
            // Enums are written by name and read back by enumOr, so renaming a constant makes
            // values stored under the old name fall back to the default.
            prefs[Keys.themeMode] = next.themeMode.name
            prefs[Keys.altitudeUnit] = next.units.altitude.name
            prefs[Keys.speedUnit] = next.units.speed.name
            prefs[Keys.tempUnit] = next.units.temperature.name
            // The licence is stored on its own; read uses it only to choose defaults for limit
            // keys that are absent.
            prefs[Keys.licence] = next.licence.name
            // Limits are written explicitly, so after any update they stay fixed. A later licence
            // change no longer moves them through read's suggested defaults. For example, limits
            // first derived for licence A stay in place after the licence is switched to B.
            prefs[Keys.maxWind] = next.limits.maxWindKt
            prefs[Keys.maxGust] = next.limits.maxGustKt
            prefs[Keys.gustSpread] = next.limits.maxGustSpreadKt
            prefs[Keys.minCeiling] = next.limits.minCeilingFtAgl
            prefs[Keys.minVisibility] = next.limits.minVisibilityKm
            // Altitudes are whole feet; read uses 13000, 5000 and 3500 when these keys are absent.
            prefs[Keys.exitAltitude] = next.exitAltitudeFt
            prefs[Keys.breakoff] = next.breakoffFt
            prefs[Keys.deploy] = next.deployFt
            prefs[Keys.canopy] = next.canopySqft
            prefs[Keys.exitWeight] = next.exitWeightKg
            // Clear the key when there's no active DZ so it never reads a stale value.
            if (next.activeDzId != null) prefs[Keys.activeDz] = next.activeDzId else prefs.remove(Keys.activeDz)
            prefs[Keys.emergencyName] = next.emergencyName
            prefs[Keys.emergencyPhone] = next.emergencyPhone
            // The model is stored by its id; read decodes it with WeatherModel.fromId and uses
            // BEST_MATCH when the key is absent.
            prefs[Keys.weatherModel] = next.weatherModel.id
            prefs[Keys.jumpType] = next.defaultJumpType.name
            prefs[Keys.gearReminders] = next.gearReminders
            // The manual canopy figures are non-null and always written. The learned ones below
            // are kept separately, so a learned value can be removed without touching these.
            prefs[Keys.canopyAirspeed] = next.canopyAirspeedMps
            prefs[Keys.canopyDescent] = next.canopyDescentMps
            // Learned values are nullable, so null removes the key and read gets null back,
            // keeping "not learned yet" distinct from a stored 0.0.
            if (next.learnedAirspeedMps != null) prefs[Keys.learnedAirspeed] = next.learnedAirspeedMps else prefs.remove(Keys.learnedAirspeed)
            if (next.learnedDescentMps != null) prefs[Keys.learnedDescent] = next.learnedDescentMps else prefs.remove(Keys.learnedDescent)
            prefs[Keys.learnedSamples] = next.learnedSamples
            // Pattern heights are whole feet; read defaults them to 1000, 600 and 300.
            prefs[Keys.patternEntry] = next.patternEntryFt
            prefs[Keys.patternBase] = next.patternBaseFt
            prefs[Keys.patternFinal] = next.patternFinalFt
            prefs[Keys.audioCoach] = next.audioCoach
            prefs[Keys.freefallCallouts] = next.freefallCallouts
            prefs[Keys.jumpRunAirspeed] = next.jumpRunAirspeedKt
            prefs[Keys.groupSeparation] = next.groupSeparationM
            prefs[Keys.openUpwind] = next.openUpwindM
            prefs[Keys.currencyDays] = next.currencyDays
            // Stored as a string set, so order and duplicates are not kept.
            prefs[Keys.progressDone] = next.progressDone
            prefs[Keys.windyApiKey] = next.windyApiKey
            // Encoded with jsonCodec. Because encodeDefaults writes every property, stored values
            // stay fixed even if the class defaults change later.
            prefs[Keys.mapConfig] = jsonCodec.encodeToString(MapLayerConfig.serializer(), next.mapConfig)
            // The whole list is one JSON array; an empty list is written as an empty array, not
            // removed.
            prefs[Keys.customSources] = jsonCodec.encodeToString(sourcesSerializer, next.customSources)
            prefs[Keys.mapOrientation] = next.mapOrientation
            prefs[Keys.coordFormat] = next.coordFormat
            prefs[Keys.showGrid] = next.showGrid
            // Action ids must not contain commas, since read splits on them. An empty list stores
            // "", which read splits into one blank piece and filters out, giving an empty list
            // rather than the defaults.
            prefs[Keys.quickActions] = next.quickActions.joinToString(",")
            // The distance unit belongs to the same UnitPrefs as the three units above. Its place
            // in this list does not matter, because the whole edit commits at once.
            prefs[Keys.distanceUnit] = next.units.distance.name
            prefs[Keys.recordInterval] = next.recordIntervalS
            prefs[Keys.recordMinDistance] = next.recordMinDistanceM
            prefs[Keys.navAlerts] = next.navAlerts
            prefs[Keys.showContours] = next.showContours
            prefs[Keys.contourInterval] = next.contourIntervalM
            prefs[Keys.gpsLossWarning] = next.gpsLossWarning
            prefs[Keys.altitudeSource] = next.altitudeSource
            prefs[Keys.countSteps] = next.countSteps
            prefs[Keys.compassTrueNorth] = next.compassTrueNorth
            prefs[Keys.compassMils] = next.compassMils
            prefs[Keys.headingCone] = next.headingCone
            prefs[Keys.showSlope] = next.showSlope
            prefs[Keys.profileName] = next.profileName
            prefs[Keys.showInRankings] = next.showInRankings
            prefs[Keys.alertTomorrowWindow] = next.alertTomorrowWindow
            prefs[Keys.alertConditionsChange] = next.alertConditionsChange
            prefs[Keys.showBadgesPublic] = next.showBadgesPublic
            prefs[Keys.planProfile] = next.planProfile
            prefs[Keys.planUseBRouterApp] = next.planUseBRouterApp
            prefs[Keys.planOnlineRouting] = next.planOnlineRouting
            prefs[Keys.planTimeModel] = next.planTimeModel
            prefs[Keys.planPace] = next.planPace
            prefs[Keys.planColorBy] = next.planColorBy
            prefs[Keys.plan3dExaggeration] = next.plan3dExaggeration
            prefs[Keys.plan3dBase] = next.plan3dBase
        }
    }

    /** Wipe all stored settings. */
    suspend fun clear() {
        // Removes every key in this store, so the next settings emission is the all-defaults
        // snapshot built by read, with limits suggested for licence A.
        context.settingsStore.edit { it.clear() }
    }

    // Builds a Settings from raw preferences and substitutes a default for each absent key, so no
    // missing key makes it fail. JSON that does not decode falls back to defaults. Defaults are
    // written out here, not taken from the Settings constructor, except quickActions, which comes
    // from Settings().
    private fun read(p: Preferences): Settings {
        // The licence is read first because the limit defaults depend on it; a missing or unknown
        // name gives LicenceLevel.A.
        val licence = enumOr(p[Keys.licence], LicenceLevel.A)
        // These suggestions fill in only the limit keys that are missing. For example, if only
        // limit_max_wind is stored, maxWindKt comes from it and the other four limits come from
        // suggestedFor(licence).
        val defaults = PersonalLimits.suggestedFor(licence)
        // Any "?:" default below applies only when the key is absent. A stored value is used as
        // is, even if it equals some older default.
        return Settings(
            onboardingDone = p[Keys.onboardingDone] ?: false,
            disclaimerAccepted = p[Keys.disclaimerAccepted] ?: false,
            themeMode = enumOr(p[Keys.themeMode], ThemeMode.SYSTEM),
            units = UnitPrefs(
                altitude = enumOr(p[Keys.altitudeUnit], AltitudeUnit.FEET),
                speed = enumOr(p[Keys.speedUnit], SpeedUnit.KNOTS),
                temperature = enumOr(p[Keys.tempUnit], TempUnit.C),
                distance = enumOr(p[Keys.distanceUnit], DistanceUnit.KM),
            ),
            licence = licence,
            limits = PersonalLimits(
                maxWindKt = p[Keys.maxWind] ?: defaults.maxWindKt,
                maxGustKt = p[Keys.maxGust] ?: defaults.maxGustKt,
                maxGustSpreadKt = p[Keys.gustSpread] ?: defaults.maxGustSpreadKt,
                minCeilingFtAgl = p[Keys.minCeiling] ?: defaults.minCeilingFtAgl,
                minVisibilityKm = p[Keys.minVisibility] ?: defaults.minVisibilityKm,
            ),
            exitAltitudeFt = p[Keys.exitAltitude] ?: 13000,
            breakoffFt = p[Keys.breakoff] ?: 5000,
            deployFt = p[Keys.deploy] ?: 3500,
            canopySqft = p[Keys.canopy] ?: 190,
            exitWeightKg = p[Keys.exitWeight] ?: 85.0,
            activeDzId = p[Keys.activeDz],
            emergencyName = p[Keys.emergencyName] ?: "",
            emergencyPhone = p[Keys.emergencyPhone] ?: "",
            weatherModel = p[Keys.weatherModel]?.let(WeatherModel::fromId) ?: WeatherModel.BEST_MATCH,
            defaultJumpType = enumOr(p[Keys.jumpType], JumpType.BELLY),
            gearReminders = p[Keys.gearReminders] ?: true,
            canopyAirspeedMps = p[Keys.canopyAirspeed] ?: 12.0,
            canopyDescentMps = p[Keys.canopyDescent] ?: 5.0,
            learnedAirspeedMps = p[Keys.learnedAirspeed],
            learnedDescentMps = p[Keys.learnedDescent],
            learnedSamples = p[Keys.learnedSamples] ?: 0,
            patternEntryFt = p[Keys.patternEntry] ?: 1000,
            patternBaseFt = p[Keys.patternBase] ?: 600,
            patternFinalFt = p[Keys.patternFinal] ?: 300,
            audioCoach = p[Keys.audioCoach] ?: true,
            freefallCallouts = p[Keys.freefallCallouts] ?: false,
            jumpRunAirspeedKt = p[Keys.jumpRunAirspeed] ?: 80,
            groupSeparationM = p[Keys.groupSeparation] ?: 300,
            openUpwindM = p[Keys.openUpwind] ?: 0,
            currencyDays = p[Keys.currencyDays] ?: 60,
            progressDone = p[Keys.progressDone] ?: emptySet(),
            windyApiKey = p[Keys.windyApiKey] ?: "",
            mapConfig = p[Keys.mapConfig]?.let {
                // A malformed or incompatible JSON string becomes null through runCatching and
                // then the default MapLayerConfig(), so a bad value resets the map config instead
                // of failing the settings flow. The bad text stays stored until the next update
                // overwrites it.
                runCatching { jsonCodec.decodeFromString(MapLayerConfig.serializer(), it) }.getOrNull()
            } ?: MapLayerConfig(),
            customSources = p[Keys.customSources]?.let {
                // Same fallback as the map config: an undecodable list reads as empty, and the
                // next update writes that empty list over the stored text.
                runCatching { jsonCodec.decodeFromString(sourcesSerializer, it) }.getOrNull()
            } ?: emptyList(),
            mapOrientation = p[Keys.mapOrientation] ?: "NORTH",
            coordFormat = p[Keys.coordFormat] ?: "DD",
            showGrid = p[Keys.showGrid] ?: false,
            quickActions = p[Keys.quickActions]?.split(',')?.filter { it.isNotBlank() }
                ?: Settings().quickActions,
            recordIntervalS = p[Keys.recordInterval] ?: 2,
            recordMinDistanceM = p[Keys.recordMinDistance] ?: 5,
            navAlerts = p[Keys.navAlerts] ?: true,
            showContours = p[Keys.showContours] ?: false,
            contourIntervalM = p[Keys.contourInterval] ?: 20,
            gpsLossWarning = p[Keys.gpsLossWarning] ?: true,
            altitudeSource = p[Keys.altitudeSource] ?: "AUTO",
            countSteps = p[Keys.countSteps] ?: true,
            compassTrueNorth = p[Keys.compassTrueNorth] ?: true,
            compassMils = p[Keys.compassMils] ?: false,
            headingCone = p[Keys.headingCone] ?: true,
            showSlope = p[Keys.showSlope] ?: false,
            profileName = p[Keys.profileName] ?: "",
            showInRankings = p[Keys.showInRankings] ?: false,
            alertTomorrowWindow = p[Keys.alertTomorrowWindow] ?: true,
            alertConditionsChange = p[Keys.alertConditionsChange] ?: true,
            showBadgesPublic = p[Keys.showBadgesPublic] ?: true,
            planProfile = p[Keys.planProfile] ?: "HIKING",
            planUseBRouterApp = p[Keys.planUseBRouterApp] ?: true,
            planOnlineRouting = p[Keys.planOnlineRouting] ?: true,
            planTimeModel = p[Keys.planTimeModel] ?: "DIN",
            planPace = p[Keys.planPace] ?: 1.0,
            planColorBy = p[Keys.planColorBy] ?: "GRADE",
            plan3dExaggeration = p[Keys.plan3dExaggeration] ?: 1.5,
            plan3dBase = p[Keys.plan3dBase] ?: "IMAGERY",
        )
    }

    // Enums are stored as their name strings (never ordinal) and read back by name,
    // falling back when the key is missing or no constant matches.
    private inline fun <reified E : Enum<E>> enumOr(name: String?, fallback: E): E =
        if (name != null) enumValues<E>().firstOrNull { it.name == name } ?: fallback else fallback

    // One shared codec serves both update and read, so stored JSON round-trips with the same
    // options. ignoreUnknownKeys lets text holding properties that no longer exist still decode.
    private val jsonCodec = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    // Serializer for List<MapSource>, used for the customSources key in both directions.
    private val sourcesSerializer = ListSerializer(
        MapSource.serializer(),
    )

    // Key names and types as stored on disk. Renaming a key leaves values saved under the old name
    // unread, so read returns defaults for them.
    private object Keys {
        val onboardingDone = booleanPreferencesKey("onboarding_done")
        val disclaimerAccepted = booleanPreferencesKey("disclaimer_accepted")
        val themeMode = stringPreferencesKey("theme_mode")
        val altitudeUnit = stringPreferencesKey("altitude_unit")
        val speedUnit = stringPreferencesKey("speed_unit")
        val tempUnit = stringPreferencesKey("temp_unit")
        val licence = stringPreferencesKey("licence")
        // The limit keys are ints in whole units, except minimum visibility, which is a double.
        val maxWind = intPreferencesKey("limit_max_wind")
        val maxGust = intPreferencesKey("limit_max_gust")
        val gustSpread = intPreferencesKey("limit_gust_spread")
        val minCeiling = intPreferencesKey("limit_min_ceiling")
        // A double key, matching the Double minVisibilityKm in PersonalLimits.
        val minVisibility = doublePreferencesKey("limit_min_visibility")
        val exitAltitude = intPreferencesKey("exit_altitude_ft")
        val breakoff = intPreferencesKey("breakoff_ft")
        val deploy = intPreferencesKey("deploy_ft")
        val canopy = intPreferencesKey("canopy_sqft")
        val exitWeight = doublePreferencesKey("exit_weight_kg")
        // A long key for the nullable activeDzId; when absent, it means no active drop zone.
        val activeDz = longPreferencesKey("active_dz")
        val emergencyName = stringPreferencesKey("emergency_name")
        val emergencyPhone = stringPreferencesKey("emergency_phone")
        val weatherModel = stringPreferencesKey("weather_model")
        val jumpType = stringPreferencesKey("default_jump_type")
        val gearReminders = booleanPreferencesKey("gear_reminders")
        val canopyAirspeed = doublePreferencesKey("canopy_airspeed_mps")
        val canopyDescent = doublePreferencesKey("canopy_descent_mps")
        // Absent until a value has been learned, which read reports as null rather than a default.
        val learnedAirspeed = doublePreferencesKey("learned_airspeed_mps")
        val learnedDescent = doublePreferencesKey("learned_descent_mps")
        val learnedSamples = intPreferencesKey("learned_samples")
        val patternEntry = intPreferencesKey("pattern_entry_ft")
        val patternBase = intPreferencesKey("pattern_base_ft")
        val patternFinal = intPreferencesKey("pattern_final_ft")
        val audioCoach = booleanPreferencesKey("audio_coach")
        val freefallCallouts = booleanPreferencesKey("freefall_callouts")
        val jumpRunAirspeed = intPreferencesKey("jump_run_airspeed_kt")
        val groupSeparation = intPreferencesKey("group_separation_m")
        val openUpwind = intPreferencesKey("open_upwind_m")
        val currencyDays = intPreferencesKey("currency_days")
        // The only set-valued key; it holds progressDone directly without encoding.
        val progressDone = stringSetPreferencesKey("progress_done")
        val windyApiKey = stringPreferencesKey("windy_api_key")
        // Holds MapLayerConfig as JSON text.
        val mapConfig = stringPreferencesKey("map_config")
        // Holds a JSON array of MapSource.
        val customSources = stringPreferencesKey("custom_sources")
        val mapOrientation = stringPreferencesKey("map_orientation")
        val coordFormat = stringPreferencesKey("coord_format")
        val showGrid = booleanPreferencesKey("show_grid")
        // Holds the quick actions as one comma-joined string.
        val quickActions = stringPreferencesKey("quick_actions")
        // Added apart from the other unit keys but read into the same UnitPrefs.
        val distanceUnit = stringPreferencesKey("distance_unit")
        val recordInterval = intPreferencesKey("record_interval_s")
        val recordMinDistance = intPreferencesKey("record_min_distance_m")
        val navAlerts = booleanPreferencesKey("nav_alerts")
        val showContours = booleanPreferencesKey("show_contours")
        val contourInterval = intPreferencesKey("contour_interval_m")
        val gpsLossWarning = booleanPreferencesKey("gps_loss_warning")
        val altitudeSource = stringPreferencesKey("altitude_source")
        val countSteps = booleanPreferencesKey("count_steps")
        val compassTrueNorth = booleanPreferencesKey("compass_true_north")
        val compassMils = booleanPreferencesKey("compass_mils")
        val headingCone = booleanPreferencesKey("heading_cone")
        val showSlope = booleanPreferencesKey("show_slope")
        val profileName = stringPreferencesKey("profile_name")
        val showInRankings = booleanPreferencesKey("show_in_rankings")
        val alertTomorrowWindow = booleanPreferencesKey("alert_tomorrow_window")
        val alertConditionsChange = booleanPreferencesKey("alert_conditions_change")
        val showBadgesPublic = booleanPreferencesKey("show_badges_public")
        val planProfile = stringPreferencesKey("plan_profile")
        val planUseBRouterApp = booleanPreferencesKey("plan_use_brouter_app")
        val planOnlineRouting = booleanPreferencesKey("plan_online_routing")
        val planTimeModel = stringPreferencesKey("plan_time_model")
        // The stored name is plan_pace_factor while the property is planPace, so searching by the
        // property name will not find this key.
        val planPace = doublePreferencesKey("plan_pace_factor")
        val planColorBy = stringPreferencesKey("plan_color_by")
        val plan3dExaggeration = doublePreferencesKey("plan_3d_exaggeration")
        // The last key; each new key needs a write in update and a default in read, or it is never
        // saved or never read.
        val plan3dBase = stringPreferencesKey("plan_3d_base")
    }
}
