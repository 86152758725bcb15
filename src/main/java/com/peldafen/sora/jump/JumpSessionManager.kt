package com.peldafen.sora.jump

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.peldafen.sora.core.account.LivePoint
import com.peldafen.sora.core.calc.CanopyModel
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.core.calc.GpsAltitudeFilter
import com.peldafen.sora.core.calc.HazardHit
import com.peldafen.sora.core.calc.HazardProximity
import com.peldafen.sora.core.calc.HazardShape
import com.peldafen.sora.core.calc.PatternPlan
import com.peldafen.sora.core.calc.PatternPlanner
import com.peldafen.sora.core.calc.PressureCalculations
import com.peldafen.sora.core.calc.ReachCalculator
import com.peldafen.sora.core.calc.ReachResult
import com.peldafen.sora.core.calc.SensorFilters
import com.peldafen.sora.core.calc.TerrainGrid
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.calc.UpperWindsCalculator
import com.peldafen.sora.core.calc.WindFields
import com.peldafen.sora.core.calc.WindLevelSample
import com.peldafen.sora.core.calc.WindVector
import com.peldafen.sora.core.calc.WindsAloftProfile
import com.peldafen.sora.core.data.AreaKind
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.DropZoneRepository
import com.peldafen.sora.core.data.GearRepository
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.JumpRepository
import com.peldafen.sora.core.data.LandingAreaEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.data.SettingsRepository
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.core.data.points
import com.peldafen.sora.core.geo.ElevationService
import com.peldafen.sora.core.geo.GeoDataRepository
import com.peldafen.sora.core.net.ApiJson
import com.peldafen.sora.core.sensors.GnssHealthData
import com.peldafen.sora.core.sensors.PositionData
import com.peldafen.sora.core.sensors.SensorRepository
import com.peldafen.sora.core.share.LiveKind
import com.peldafen.sora.core.share.LiveShare
import com.peldafen.sora.core.weather.ConditionsRepository
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Drives a jump: starts/stops sensors, computes AGL (barometer + GPS fusion), runs the phase
 * detector, logs track points, speaks callouts, and produces the landing summary.
 */
class JumpSessionManager(
    private val context: Context,
    internal val sensors: SensorRepository,
    private val dropZones: DropZoneRepository,
    private val jumps: JumpRepository,
    private val gear: GearRepository,
    private val conditions: ConditionsRepository,
    private val settings: SettingsRepository,
    private val geo: GeoDataRepository,
    // Optional DEM, sampled under the current fix for live ground elevation.
    private val elevation: ElevationService? = null,
    // Optional live-share channel that receives the jump's breadcrumbs.
    private val live: LiveShare? = null,
) {
    /** Ms a DEM sample under the fix stays usable. */
    private val DEM_HERE_TTL_MS = 10_000L

    /** Ground reference pressure; barometric AGL is measured against it. */
    internal var groundPressure: Float? = null

    /** Forecast surface pressure (hPa) at the DZ, captured when the session starts. */
    private var modelSurfacePressure: Float? = null
    private var groundCalibrated = false

    /**
     * Written by the sensor collectors and read by the tick, hence volatile; 0 means no pressure
     * yet.
     */
    @Volatile internal var latestPressure: Float = 0f
    @Volatile internal var latestPosition: PositionData = PositionData.EMPTY

    // Recent samples for vertical-speed linear regression.
    internal val baroWindow = ArrayDeque<Pair<Double, Float>>()
    internal val gpsWindow = ArrayDeque<Pair<Double, Float>>()

    private val fusion = AltitudeFusion()
    internal val gpsFilter = GpsAltitudeFilter(4.0)
    @Volatile internal var gpsFilteredMsl: Double? = null
    internal var gpsGroundMslM: Double? = null
    // Ground MSL (m): DZ elevation, terrain under the fix, or a GPS self-zero; null until known.
    private var groundElevationM: Double? = null
    private var groundIsMsl = false       // true when no ground was found and AGL falls back to MSL
    private var selfZeroPending = false   // no barometer → zero GPS while still on the ground
    // GPS MSL samples taken while standing on the ground, for the median self-zero.
    private val zeroSamples = ArrayList<Double>()
    private var lastTickMillis = 0L

    private var detector = JumpPhaseDetector()
    private var dz: DropZoneEntity? = null
    private var areas: List<LandingAreaEntity> = emptyList()
    private var session = Settings()
    private var canopy = CanopyModel(12.0, 5.0)
    private var wind: (Double) -> WindVector = WindFields.CALM

    private var pattern: PatternPlan? = null
    private var windSamples: List<WindLevelSample> = emptyList()
    private var windsAtStart: WindsAloftProfile? = null
    private var terrain: TerrainGrid? = null
    private var hazards: List<HazardShape> = emptyList()
    private var coach: AudioCoach? = null

    private var alternates: List<ReachCalculator.Candidate> = emptyList()
    /**
     * Keys of callouts already spoken this session.
     */
    private val spoken = mutableSetOf<String>()
    private var lastReachStatus: GoStatus? = null
    private var lastHazardCallout = 0L

    private val pendingTrack = mutableListOf<TrackPointEntity>()
    /**
     * Sentinel: on the first tick every key at or above the current height counts as crossed.
     */
    private var lastAglFt = Int.MAX_VALUE

    private val _state = MutableStateFlow(LiveJumpState())
    val state: StateFlow<LiveJumpState> = _state.asStateFlow()

    /** Called on every phase change. */
    var onPhaseChanged: ((JumpPhase) -> Unit)? = null

    /** Whether the device has a barometer. */
    fun hasBarometer(): Boolean = sensors.hasPressureSensor()

    // --- preflight checks ---------------------------------------------------------------------
    suspend fun preflight(): Preflight {
        val pressure = if (sensors.hasPressureSensor()) {
            // Waits up to 2 s for a positive pressure; null when there is no barometer or the wait
            // times out.
            withTimeoutOrNull(2000) { sensors.pressureRepository.pressureFlow().firstOrNull { PressureAboveZeroCheck()(it) } }
        } else null
        // Waits up to 4 s for a fix with at least one satellite, else reports empty GNSS health.
        val gps = withTimeoutOrNull(4000) {
            sensors.locationRepository.gnssStatusFlow().firstOrNull { GnssFixCheck()(it) }
        } ?: GnssHealthData.EMPTY
        return Preflight(sensors.hasPressureSensor(), pressure, gps, batteryPercent(), dropZones.active())
    }

    /** Live sensor readiness dashboard. Emits every ~1 s. */
    fun sensorCheck(): Flow<SensorSnapshot> = channelFlow {
        val hasLocPerm =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_COARSE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED
        val snap = Ref.ObjectRef<SensorSnapshot>()
        snap.element = SensorSnapshot(
            permission = hasLocPerm,
            hasBarometer = sensors.hasPressureSensor(),
            batteryPct = batteryPercent(),
        )
        send(snap.element)
        // Without location permission only the first snapshot is emitted and the flow completes.
        if (!hasLocPerm) return@channelFlow
        val start = System.currentTimeMillis()
        // The checks only overwrite `snap`; the loop below publishes it once a second.
        launch { PositionSensorCheck(this@JumpSessionManager, snap)() }
        launch { GnssStatusCheck(this@JumpSessionManager, snap)() }
        if (sensors.hasPressureSensor()) {
            launch { PressureSensorCheck(this@JumpSessionManager, snap)() }
        }
        while (true) {
            send(
                snap.element.copy(
                    batteryPct = batteryPercent(),
                    elapsedSec = ((System.currentTimeMillis() - start) / 1000).toInt(),
                ),
            )
            delay(1000)
        }
    }

    /** Ends the session: lands it after an exit or under canopy, otherwise discards it. */
    suspend fun stop() {
        val s = _state.value
        // Does nothing when idle or already finished.
        if (!s.active || s.finished) return
        // No exit recorded and not under canopy: nothing to log, so discard the draft.
        if (detector.summary().exitTimeMillis == null && s.phase != JumpPhase.CANOPY) cancel() else forceLanded()
    }

    // --- start / stop --------------------------------------------------------------------------

    suspend fun start(scope: CoroutineScope) {
        // A second start while a session is active does nothing.
        if (_state.value.active) return
        detector = JumpPhaseDetector()
        dz = dropZones.active()
        areas = dz?.let { dropZones.areas(it.id) } ?: emptyList()
        baroWindow.clear()
        gpsWindow.clear()
        pendingTrack.clear()
        groundPressure = null
        // A DZ elevation of 0.0 is treated as unknown.
        gpsGroundMslM = dz?.elevationM?.takeIf { it != 0.0 }
        fusion.reset()
        gpsFilter.reset()
        gpsFilteredMsl = null
        // Self-zeroing is needed only without a barometer.
        selfZeroPending = !sensors.hasPressureSensor()
        zeroSamples.clear()
        groundElevationM = dz?.elevationM?.takeIf { it != 0.0 }
        groundIsMsl = false
        lastTickMillis = 0
        latestGnss = GnssHealthData.EMPTY

        session = settings.current()
        canopy = session.canopy
        val conds = dz?.let { d ->
            conditions.cached(d.id)?.let { ConditionsRepository.build(d, it, session, System.currentTimeMillis()) }
        }
        windsAtStart = conds?.windsAloft(conds.currentHourIndex(), session.exitAltitudeFt)
        // Forecast surface pressure at the DZ, used if the barometer starts well above the ground.
        modelSurfacePressure = conds?.current?.surfacePressureHpa?.toFloat()
        groundCalibrated = false
        windSamples = conds?.let { UpperWindsCalculator.samplesAt(it.forecast.hourly, it.currentHourIndex(), it.dz.elevationM) } ?: emptyList()
        wind = WindFields.fromSamples(windSamples)
        pattern = dz?.let { d -> conds?.landing?.headingDeg?.let { rwy ->
            PatternPlanner.plan(d.target, rwy.toDouble(), d.leftHandPattern, canopy, wind,
                session.patternEntryFt / FT_PER_M, session.patternBaseFt / FT_PER_M, session.patternFinalFt / FT_PER_M)
        } }
        // A failed hazard or terrain lookup leaves the session without that layer instead of
        // failing the start.
        hazards = dz?.let { runCatching { geo.hazardShapes(it.id) }.getOrDefault(emptyList()) } ?: emptyList()
        terrain = dz?.let { runCatching { geo.terrainGrid(it.id) }.getOrNull() }
        // Areas without a centroid are dropped from the alternates.
        alternates = areas.filter { it.areaKind == AreaKind.OUT || it.areaKind == AreaKind.LANDING }
            .mapNotNull { a -> GeoMath.centroid(a.points)?.let { ReachCalculator.Candidate(a.name, it) } }
        spoken.clear(); lastReachStatus = null; lastHazardCallout = 0L; lastAglFt = Int.MAX_VALUE
        // AudioCoach is built on the main thread.
        coach = if (session.audioCoach) withContext(Dispatchers.Main) { AudioCoach(context) } else null

        val jumpId = jumps.insert(
            JumpEntity(
                jumpNumber = jumps.nextJumpNumber(),
                startedAt = System.currentTimeMillis(),
                dzId = dz?.id,
                dzName = dz?.name.orEmpty(),
                aircraft = dz?.defaultAircraft.orEmpty(),
                jumpType = session.defaultJumpType.label,
                rigId = gear.currentRig()?.id,
                isDraft = true,
                source = "AUTO",
            ),
        )

        _state.value = LiveJumpState(
            active = true,
            startedAt = System.currentTimeMillis(),
            altitudeSource = if (sensors.hasPressureSensor()) "Barometer" else "GPS + terrain",
            dzName = dz?.name.orEmpty(),
            target = dz?.target,
            landingHeadingDeg = conds?.landing?.headingDeg,
            pattern = pattern,
            eyesOutAglM = session.patternEntryFt / FT_PER_M,
            breakoffFt = session.breakoffFt,
            deployFt = session.deployFt,
            batteryPct = batteryPercent(),
            draftJumpId = jumpId,
        )

        jobs += scope.launch { sensors.locationRepository.gnssStatusFlow().collect(LatestGnssCollector(this@JumpSessionManager)) }
        if (sensors.hasPressureSensor()) {
            jobs += scope.launch { sensors.pressureRepository.pressureFlow(1).collect(BaroWindowCollector(this@JumpSessionManager)) }
        }
        jobs += scope.launch { sensors.locationRepository.positionFlow().collect(GpsWindowCollector(this@JumpSessionManager)) }
        // The first tick runs about 1 s after start.
        jobs += scope.launch { while (isActive) { delay(1000); tick() } }
        elevation?.let { dem ->
            demHere = null // a new DZ may be far from the last sample
            // Warm the DEM for the DZ target.
            dz?.let { d -> jobs += scope.launch { runCatching { dem.elevation(d.target, false) } } }
            // Fetch the terrain around the DZ ahead, for the samples under the fix below.
            dz?.let { d -> jobs += scope.launch { DropZonePrefetch(dem, d)() } }
            // Sample the DEM under the current fix every 2 s for terrainAt().
            jobs += scope.launch {
                while (isActive) {
                    val l = latestPosition
                    // Without a fix no sample is taken, so the previous one ages out after the
                    // TTL.
                    if (l.hasFix) {
                        val h = GeoPoint(l.latitude, l.longitude)
                        val here = runCatching { dem.elevation(h, true) }.getOrNull()
                        if (here != null) demHere = Triple(h, here, System.currentTimeMillis())
                    }
                    delay(2_000)
                }
            }
        }
    }

    /** Ground MSL at a point: the DEM sample under the fix if it is fresh and within 150 m,
     *  else the downloaded terrain grid. */
    private fun terrainAt(lat: Double, lon: Double): Double? {
        // Reuses the DEM sample if it is under 10 s old and within 150 m of the point.
        demHere?.let { (ref, elev, at) ->
            if (System.currentTimeMillis() - at < DEM_HERE_TTL_MS &&
                GeoMath.distanceM(ref.lat, ref.lon, lat, lon) < 150.0
            ) return elev
        }
        return terrain?.elevationAt(lat, lon)
    }

    @Volatile private var demHere: Triple<GeoPoint, Double, Long>? = null

    // --- the 1 Hz tick: fuse, classify, log, speak --------------------------------------------

    internal fun baroAgl(p: Float): Double =
        groundPressure?.let { PressureCalculations.isaAltitudeMeters(p) - PressureCalculations.isaAltitudeMeters(it) } ?: 0.0

    private suspend fun tick() {
        val now = System.currentTimeMillis()
        // First tick has no previous time, so it assumes 1 s.
        val dtS = if (lastTickMillis == 0L) 1.0 else (now - lastTickMillis) / 1000.0
        lastTickMillis = now

        val pos = latestPosition
        // Needs both a ground reference and a positive reading; 0 means no reading yet.
        val baroAvailable = groundPressure != null && latestPressure > 0f

        // 1. Ground MSL: the fix itself when standing still on the ground, else terrain under the
        //    fix; with neither, fall back to 0 and flag AGL as MSL.
        if (groundElevationM == null && pos.hasFix) {
            var g = terrainAt(pos.latitude, pos.longitude)
            when {
                // Ground speed under 5 m/s, within 150 m of the terrain (or no terrain) and still
                // in GROUND means the fix is taken as the ground itself.
                pos.groundSpeedMps < 5f && (g == null || pos.altitudeMslMeters - g < 150.0) &&
                    _state.value.phase == JumpPhase.GROUND -> {
                    g = pos.altitudeMslMeters
                }
                g == null -> { g = 0.0; groundIsMsl = true }
            }
            // Runs only while groundElevationM is null, so once set, the ground stays fixed for
            // the session unless the self-zero replaces it.
            groundElevationM = g
            gpsGroundMslM = g
        }
        // Vertical source: the filtered GPS MSL when there's no barometer, else the raw GPS MSL.
        val vSrc = if (!baroAvailable) gpsFilteredMsl ?: pos.altitudeMslMeters else pos.altitudeMslMeters

        // Self-zero without a barometer: median of 8 still, accurate GPS samples on the ground.
        if (selfZeroPending && pos.hasFix && !baroAvailable) {
            val g = groundElevationM
            when {
                // `&&` binds tighter than `||`: self-zero is abandoned once GPS reads more than
                // 300 m above a known ground, or as soon as the phase leaves GROUND.
                g != null && vSrc - g > 300.0 || _state.value.phase != JumpPhase.GROUND -> selfZeroPending = false
                // A missing vertical accuracy counts as 10 m, so such samples pass the 25 m limit;
                // only slow samples (under 3 m/s) are collected.
                pos.groundSpeedMps < 3f && (pos.verticalAccuracyM ?: 10f) <= 25f -> {
                    zeroSamples += vSrc
                    if (zeroSamples.size >= 8) {
                        // Upper median of the still samples: with 8 samples it takes sorted index
                        // 4, so a few GPS spikes at either end cannot move the zero.
                        val zero = zeroSamples.sorted()[zeroSamples.size / 2]
                        gpsGroundMslM = zero
                        groundElevationM = zero; selfZeroPending = false
                        // Restarts the fusion so its state doesn't carry over from the previous
                        // ground reference.
                        fusion.reset()
                    }
                }
            }
        }

        // GPS-derived AGL.
        val gps = groundElevationM?.takeIf { pos.hasFix }?.let { vSrc - it }

        // Late start: with a known DZ elevation and GPS already more than 300 m above it, the
        // forecast surface pressure replaces the barometer's starting pressure as ground reference.
        if (!groundCalibrated && baroAvailable && pos.hasFix) {
            val dzMsl = dz?.elevationM
            if (dzMsl != null && dzMsl != 0.0) {
                val modelPressure = modelSurfacePressure
                // A missing GPS AGL counts as 0, so without a GPS height the barometer's own
                // reference is kept.
                if ((gps ?: 0.0) > 300.0 && modelPressure != null) {
                    groundPressure = modelPressure
                    // Samples in the window were taken against the old reference and would skew
                    // the regression slope.
                    baroWindow.clear()
                }
                // Set only when the DZ elevation is known and non-zero; otherwise this check
                // repeats every tick.
                groundCalibrated = true
            }
        }

        // Vertical speed from regression over the recent windows; GPS is used without a barometer
        // or when it already shows a fast descent.
        val baroSlope = SensorFilters.linearRegressionSlope(baroWindow.toList())
        val gpsSlope = SensorFilters.linearRegressionSlope(gpsWindow.toList())
        // Below -10 m/s (a descent) GPS wins even with a barometer.
        val slope = if (!baroAvailable || gpsSlope < -10.0) gpsSlope else baroSlope

        // Fused AGL drives the phase detector; no valid AGL yet counts as ground.
        val fused = fusion.update(
            baroAglM = if (baroAvailable) baroAgl(latestPressure) else null,
            gpsAglM = gps,
            gpsVerticalAccuracyM = pos.verticalAccuracyM?.toDouble(),
            dtSec = dtS,
            fastDescent = gpsSlope < -10.0,
        )
        // A null fused AGL becomes 0, so the detector treats the jumper as on the ground.
        val aglM = fused ?: 0.0

        val sample = JumpSample(
            timeMillis = now,
            aglM = aglM,
            verticalSpeedMps = slope,
            groundSpeedMps = pos.groundSpeedMps.toDouble(),
        )
        val transition = detector.update(sample)

        val here = if (pos.hasFix) GeoPoint(pos.latitude, pos.longitude) else null
        val target = _state.value.target
        // MSL altitude and height above the terrain under the fix.
        val mslM = groundElevationM?.let { it + aglM } ?: if (pos.hasFix) pos.altitudeMslMeters else null
        val terrainAgl = if (here != null && mslM != null) terrainAt(here.lat, here.lon)?.let { mslM - it } else null

        // 2. Canopy navigation — canopy phase only.
        val nav = if (detector.phase == JumpPhase.CANOPY && here != null && target != null) {
            // Without terrain under the fix, the fused AGL stands in as height above the local
            // ground.
            canopyNav(here, target, aglM, terrainAgl = terrainAgl ?: aglM)
        } else null

        // 3. Publish state.
        _state.update { s ->
            val phase = detector.phase
            s.copy(
                phase = phase,
                aglM = aglM,
                maxAglM = maxOf(s.maxAglM, aglM),
                verticalSpeedMps = slope,
                groundSpeedMps = pos.groundSpeedMps.toDouble(),
                trackDeg = if (pos.groundSpeedMps > 1.0) pos.trackDegrees else s.trackDeg,
                position = here ?: s.position,
                hasGpsFix = pos.hasFix,
                targetDistanceM = if (here != null && target != null) GeoMath.distanceM(here, target) else s.targetDistanceM,
                targetBearingDeg = if (here != null && target != null) GeoMath.bearingDeg(here, target) else s.targetBearingDeg,
                navLabel = nav?.label ?: "Target",
                navPoint = nav?.point ?: target,
                navDistanceM = nav?.let { n -> here?.let { GeoMath.distanceM(it, n.point) } } ?: s.targetDistanceM,
                navBearingDeg = nav?.let { n -> here?.let { GeoMath.bearingDeg(it, n.point) } } ?: s.targetBearingDeg,
                reach = nav?.reach,
                alternateName = nav?.alternate,
                hazard = nav?.hazard,
                terrainAglM = terrainAgl,
                mslM = mslM,
                groundIsMsl = groundIsMsl,
                satellitesUsed = latestGnss.satellitesUsedInFix,
                satellitesInView = latestGnss.satellitesInView,
                gpsAccuracyM = pos.accuracyM,
                batteryPct = if ((now / 1000) % 30 == 0L) batteryPercent() else s.batteryPct,
                exitTimeMillis = detector.summary().exitTimeMillis,
                deployTimeMillis = detector.summary().deployTimeMillis,
                windDirDeg = wind(aglM).takeIf { w -> w.speed > 0.5 }?.directionFrom?.roundToInt(),
                // The forecast's winds are in knots already.
                windKt = wind(aglM).speed.roundToInt(),
                temperatureC = UpperWindsCalculator.temperatureAt(windSamples, aglM),
                headingDeg = if (pos.groundSpeedMps > 1.0) pos.trackDegrees else s.headingDeg,
            )
        }

        // 4. Live share breadcrumb.
        here?.let { spot ->
            live?.feed(
                LiveKind.JUMP,
                LivePoint(
                    t = now, lat = spot.lat, lon = spot.lon,
                    alt = mslM, agl = aglM,
                    spd = pos.groundSpeedMps.toDouble(), vs = slope,
                    ph = detector.phase.name, bat = _state.value.batteryPct.takeIf { it >= 0 },
                ),
            )
        }

        // 5. Log track point and flush in batches of 20.
        val jid = _state.value.draftJumpId
        if (here != null && jid != null) {
            pendingTrack += TrackPointEntity(
                jumpId = jid, timeMillis = now, latitude = here.lat, longitude = here.lon, gpsAltitudeMslM = pos.altitudeMslMeters, aglM = aglM,
                verticalSpeedMps = slope, groundSpeedMps = pos.groundSpeedMps.toDouble(), phase = detector.phase.name,
            )
            // Points still pending are written by finishLanded.
            if (pendingTrack.size >= 20) flushTrack()
        }

        // 6. Speak any callout the phase/height/reach demands.
        speakCallouts(transition)

        // 7. Landing → persist summary.
        transition?.let { p ->
            if (p == JumpPhase.LANDED) finishLanded()
            // Called after finishLanded, so a LANDED listener sees the finished state.
            onPhaseChanged?.invoke(p)
        }
    }

    // --- reach / alternate / hazard evaluation (canopy phase) ---------------------------------

    private data class Nav(
        val label: String,
        val point: GeoPoint,
        val reach: ReachResult?,
        val alternate: String?,
        val hazard: HazardHit?,
    )

    /**
     * Canopy navigation: above pattern entry, aim for the pattern entry if reachable, else the
     * target, else the best reachable alternate. Hazards are checked below 300 m above ground.
     * [aglDz] is the fused AGL; [terrainAgl] is the height above the ground under the canopy.
     */
    private fun canopyNav(here: GeoPoint, target: GeoPoint, aglDz: Double, terrainAgl: Double): Nav {
        val entry = session.patternEntryFt / FT_PER_M
        /**
         * Hazards are only searched below 300 m above the local ground and within 200 m.
         */
        val haz = if (terrainAgl < 300.0) HazardProximity.nearest(hazards, here, 200.0) else null
        /**
         * At or below pattern entry the target is the nav point and no reach is computed; hazards
         * are still reported.
         */
        if (terrainAgl <= entry) return Nav("Target", target, null, null, haz)

        fun reachTo(p: GeoPoint, floor: Double) =
            ReachCalculator.toTarget(here, p, aglDz, floor, canopy, wind)

        pattern?.let { pl ->
            val toEntry = reachTo(pl.entry, entry)
            if (toEntry.reachable) return Nav("Pattern entry", pl.entry, toEntry, null, haz)
        }
        val direct = reachTo(target, 0.0)
        if (direct.reachable) return Nav(if (pattern != null) "Target (short pattern)" else "Target", target, direct, null, haz)

        // Out of reach: the best alternate (away from the target) becomes the nav target.
        val usable = alternates.filter { GeoMath.distanceM(it.point, target) > 50.0 }
        /**
         * Alternates are judged from the height above the local terrain, while reachTo uses the
         * fused DZ AGL.
         */
        ReachCalculator.bestAlternate(here, terrainAgl, 0.0, canopy, wind, usable)?.let { (cand, _) ->
            return Nav("Alternate: ${cand.name}", cand.point, direct, cand.name, haz)
        }
        // Nothing reachable: keep target nav with the direct result.
        return Nav("Target", target, direct, null, haz)
    }

    // --- callouts ------------------------------------------------------------------------------

    private fun speakCallouts(transition: JumpPhase?) {
        val c = coach ?: return
        val s = _state.value
        val units = session.units
        val aglFt = (s.heightAboveGroundM * FT_PER_M).roundToInt()

        // Phase transitions.
        when (transition) {
            JumpPhase.CANOPY -> {
                c.say("Canopy. ${s.navLabel}, ${Units.distance(s.navDistanceM, units)}. ${s.reach?.let { statusPhrase(it.status) } ?: ""}")
                lastReachStatus = s.reach?.status
            }
            // Returns early so no height, reach or hazard callout follows the landing call.
            JumpPhase.LANDED -> { c.say("Landed. Are you OK?"); return }
            else -> Unit
        }

        // Freefall heights: once each, only if callouts enabled.
        if (s.phase == JumpPhase.FREEFALL && session.freefallCallouts) {
            // The `spoken` set makes each key fire once per session; start() clears it.
            if (aglFt <= session.breakoffFt && spoken.add("breakoff")) c.say("Break off", urgent = true)
            if (aglFt <= session.deployFt && spoken.add("pull")) c.say("Pull", urgent = true)
        }

        // Canopy altitude callouts: every 1000 ft above pattern entry, plus the pattern heights.
        if (s.phase == JumpPhase.CANOPY) {
            val keys = (session.patternEntryFt + 1000..session.exitAltitudeFt step 1000).toList() +
                listOf(session.patternEntryFt, session.patternBaseFt, session.patternFinalFt)
            // Picks the highest key crossed since the last tick. Example: with entry 1000 and exit
            // 13000, the keys are 2000 to 13000 in steps of 1000 plus the pattern heights. If one
            // tick drops from 3100 ft to 1900 ft, only 3000 is spoken, and 2000 is not spoken
            // later because lastAglFt moves past it.
            keys.filter { k -> aglFt <= k && k < lastAglFt }.maxOrNull()?.let { k ->
                if (spoken.add("alt$k")) {
                    val trailing = when {
                        k > session.patternEntryFt -> " ${s.navLabel}, ${Units.distance(s.navDistanceM, units)}${s.reach?.let { ", " + statusPhrase(it.status) } ?: ""}"
                        k == session.patternEntryFt -> " Pattern. Eyes out."
                        else -> ""
                    }
                    c.say("${Units.altitudeFromFeet(k, units)}.$trailing")
                }
            }
            // Reach status changes above pattern entry.
            val rs = s.reach?.status
            // Status changes are spoken only above pattern entry; below it lastReachStatus stays
            // unchanged.
            if (rs != null && rs != lastReachStatus && aglFt > session.patternEntryFt) {
                when (rs) {
                    GoStatus.GO -> c.say("Reachable.")
                    GoStatus.CAUTION -> c.say("Getting tight.")
                    GoStatus.NO_GO -> c.say(s.alternateName?.let { "Can't reach the landing area. Alternate $it." } ?: "Can't reach the landing area. Pick a safe field.", urgent = true)
                    else -> Unit
                }
                lastReachStatus = rs
            }
            // Hazard proximity.
            s.hazard?.let {
                // Keeps at least 15 s between hazard callouts.
                if (System.currentTimeMillis() - lastHazardCallout > 15_000) { // rate-limited
                    c.say("${it.shape.label} ${Units.distance(it.distanceM, units)}", urgent = true)
                    lastHazardCallout = System.currentTimeMillis()
                }
            }
        }
        // Updated on every tick that has a coach, in any phase, so crossings under canopy are
        // measured from the previous tick's height.
        lastAglFt = aglFt
    }

    /**
     * UNKNOWN adds nothing to the callout.
     */
    private fun statusPhrase(status: GoStatus): String = when (status) {
        GoStatus.GO -> "Reachable."
        GoStatus.CAUTION -> "Tight."
        GoStatus.NO_GO -> "Out of reach."
        GoStatus.UNKNOWN -> ""
    }

    // --- summary + persistence -----------------------------------------------------------------

    suspend fun finishLanded() {
        flushTrack()
        val summary = detector.summary()
        val cur = _state.value
        val jid = cur.draftJumpId
        val end = cur.position
        val dz = dz
        // Off the landing area when the nearest LANDING polygon is more than 300 m from the final
        // position.
        val offLanding = end != null && areas.any { it.areaKind == AreaKind.LANDING } &&
            areas.filter { it.areaKind == AreaKind.LANDING }.minOf { it.points.let { poly -> GeoMath.distanceToPolygonM(poly, end) } } > OFF_LANDING_M
        // With no LANDING areas, the test is more than 800 m from the DZ target.
        val farFromDz = end != null && areas.none { it.areaKind == AreaKind.LANDING } && dz != null && GeoMath.distanceM(end, dz.target) > OFF_LANDING_NO_AREA_M

        // Complete the draft with the jump summary, or delete it when no jump happened.
        if (jid != null) {
            if (summary.isJump()) {
                jumps.get(jid)?.let { e ->
                    jumps.update(
                        e.copy(
                            startedAt = summary.exitTimeMillis ?: e.startedAt,
                            exitAltitudeFt = summary.exitAglM?.let { (it * FT_PER_M).toInt() },
                            deployAltitudeFt = summary.deployAglM?.let { (it * FT_PER_M).toInt() },
                            freefallSeconds = summary.freefallSeconds,
                            canopySeconds = summary.canopySeconds,
                            maxDescentRateMps = summary.maxDescentRateMps.takeIf { it > 0.0 },
                            landingLat = end?.lat,
                            landingLon = end?.lon,
                            distanceToTargetM = if (end != null && dz != null) GeoMath.distanceM(end, dz.target) else null,
                            windsAloftJson = windsAtStart?.let { ApiJson.instance.encodeToString(WindsAloftProfile.serializer(), it) },
                        ),
                    )
                }
            } else {
                // No jump was detected, so the draft row is removed.
                jumps.get(jid)?.let { jumps.delete(it) }
            }
        }

        _state.update {
            it.copy(
                phase = JumpPhase.LANDED,
                summary = summary,
                draftJumpId = if (summary.isJump()) jid else null,
                offLanding = offLanding || farFromDz,
                noJumpDetected = !summary.isJump(),
                finished = true,
            )
        }
        // Final landed breadcrumb; a jump keeps sharing for a while after landing.
        val shareEnd = this.live
        if (shareEnd != null) {
            end?.let { pos ->
                shareEnd.feed(
                    LiveKind.JUMP,
                    LivePoint(
                        t = System.currentTimeMillis(), lat = pos.lat, lon = pos.lon,
                        alt = cur.mslM, agl = 0.0,
                        ph = "LANDED",
                        bat = cur.batteryPct.takeIf { it >= 0 },
                    ),
                )
            }
            // A jump keeps sharing for 1,800,000 ms (30 min); otherwise sharing stops now.
            if (summary.isJump()) shareEnd.stopAfter(LiveKind.JUMP, 1_800_000L)
            else shareEnd.stop(LiveKind.JUMP)
        }
        // Sensors stop last, after the summary is stored and shared.
        stopSensors()
    }

    /** Land button: force LANDED now and run the normal landing finish. */
    suspend fun forceLanded() {
        if (!_state.value.active || _state.value.finished) return
        detector.force(JumpPhase.LANDED, System.currentTimeMillis(), _state.value.aglM)
        coach?.say("Landed. Are you OK?")
        // Runs the same finish as a detected landing, and only while a session is running and not
        // finished.
        finishLanded()
        onPhaseChanged?.invoke(JumpPhase.LANDED)
    }

    /** Force a specific phase. */
    fun forcePhase(phase: JumpPhase) {
        detector.force(phase, System.currentTimeMillis(), _state.value.aglM)
        _state.update { it.copy(phase = phase) }
        onPhaseChanged?.invoke(phase)
    }

    /** Abort the session: stop sensors, delete the draft jump and return to idle. */
    suspend fun cancel() {
        stopSensors()
        // Deletes the stored row only while it is still marked as a draft.
        _state.value.draftJumpId?.let { id -> jumps.get(id)?.let { if (it.isDraft) jumps.delete(it) } }
        _state.value = LiveJumpState()
        live?.stop(LiveKind.JUMP)
    }

    /** Return to idle unless a session is still running. */
    fun reset() {
        val s = _state.value
        // Does nothing while a session is still running.
        if (s.active && !s.finished) return
        _state.value = LiveJumpState()
    }

    // --- plumbing ------------------------------------------------------------------------------

    private suspend fun flushTrack() {
        if (pendingTrack.isEmpty()) return
        // Takes a copy and clears the list before the suspending insert, so points added meanwhile
        // go into the next batch.
        val batch = pendingTrack.toList()
        pendingTrack.clear()
        jumps.addTrack(batch)
    }

    private val jobs = mutableListOf<Job>()
    @Volatile internal var latestGnss = GnssHealthData.EMPTY

    private fun stopSensors() {
        jobs.forEach { it.cancel() }
        jobs.clear()
        // Give the last callout time to finish before shutting the speech engine down.
        coach?.let { c ->
            Handler(Looper.getMainLooper())
                .postDelayed({ c.shutdown() }, 6_000)
        }
        coach = null
    }

    private fun batteryPercent(): Int {
        // With a null receiver this returns the last sticky battery intent without registering
        // anything.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Example: level 45 of scale 50 gives 90. Returns -1 when the level or scale is unknown.
        return if (level >= 0 && scale > 0) level * 100 / scale else -1
    }

    companion object {
        /**
         * Feet per metre; 1000 ft is 304.8 m.
         */
        const val FT_PER_M = 3.28084
        const val HAZARD_WARN_BELOW_AGL_M = 300.0
        const val HAZARD_WARN_DISTANCE_M = 200.0
        const val LATE_START_AGL_M = 300.0
        const val OFF_LANDING_M = 300.0
        const val OFF_LANDING_NO_AREA_M = 800.0

        /** Under canopy, below the eyes-out height and not descending fast. */
        fun isEyesOut(state: LiveJumpState): Boolean =
            state.phase == JumpPhase.CANOPY && state.heightAboveGroundM < state.eyesOutAglM &&
                abs(state.verticalSpeedMps) < 15.0
    }
}
