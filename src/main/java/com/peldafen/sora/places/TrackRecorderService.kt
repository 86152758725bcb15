/*
 * Runs a foreground location service that turns the position stream into a recorded track and,
 * while a navigation target is set, into proximity and route alerts. Companion helpers send action
 * intents, and onStartCommand goes foreground before anything else. ensureRunning then launches
 * the long-lived watchers and the position collector once, and each action runs on its own
 * coroutine. Every fix goes through onPosition, which filters it, appends it to the shared points
 * list under the mutex, accumulates distance, climb and activity stats, and publishes live values
 * through the recorder state. flush snapshots that list and writes it to the track's placemark
 * every FLUSH_MS, on stop and on destroy, and maybeStop ends the service once neither recording
 * nor navigation alerts need it.
 */
package com.peldafen.sora.places

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.ServiceCompat
import com.peldafen.sora.SoraApplication
import com.peldafen.sora.core.account.LivePoint
import com.peldafen.sora.core.calc.AltitudeSourceMode
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.TrackAltitude
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.places.ActivityClassifier
import com.peldafen.sora.core.places.CadenceMeter
import com.peldafen.sora.core.places.GuidanceWatcher
import com.peldafen.sora.core.places.Navigator
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlacePointsCodec
import com.peldafen.sora.core.places.PlaceStatsCalculator
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.places.ProximityWatcher
import com.peldafen.sora.core.places.RecordFilter
import com.peldafen.sora.core.places.RecorderState
import com.peldafen.sora.core.places.TrackActivity
import com.peldafen.sora.core.places.TrackExtraStats
import com.peldafen.sora.core.places.points
import com.peldafen.sora.core.sensors.PositionData
import com.peldafen.sora.core.sensors.StepTracker
import com.peldafen.sora.core.share.LiveKind
import com.peldafen.sora.jump.AudioCoach
import com.peldafen.sora.util.BackgroundTracking
import com.peldafen.sora.util.CrashGuard
import com.peldafen.sora.util.Notifications
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * Foreground service that records the user's route: it watches the position flow,
 * writes the track to the database every [FLUSH_MS], raises proximity and
 * route-guidance alerts, and runs the step and pressure sensors.
 *
 * It also stays alive while a navigation target is set and nav alerts are on.
 */
class TrackRecorderService : Service() {

    companion object {
        const val ACTION_RECORD = "com.peldafen.sora.RECORD_TRACK"
        const val ACTION_CONTINUE = "com.peldafen.sora.CONTINUE_TRACK"
        const val ACTION_STOP_RECORD = "com.peldafen.sora.STOP_RECORD"
        const val ACTION_PAUSE = "com.peldafen.sora.PAUSE_RECORD"
        const val ACTION_RESUME = "com.peldafen.sora.RESUME_RECORD"
        const val ACTION_RENAME = "com.peldafen.sora.RENAME_TRACK"
        const val ACTION_ACTIVITY = "com.peldafen.sora.TRACK_ACTIVITY"
        const val ACTION_GUIDE = "com.peldafen.sora.GUIDE"
        const val EXTRA_NAME = "name"
        const val EXTRA_ACTIVITY = "activity"
        const val EXTRA_ID = "id"

        /** How often the in-progress track is written to the database. */
        private const val FLUSH_MS = 30_000L

        /** No fix for this long while recording marks the GPS signal as lost. */
        private const val GPS_LOST_MS = 30_000L

        /** Maximum number of points kept for the live chart. */
        private const val CHART_POINTS = 600

        /** Keep every other vertex until the list fits. */
        private fun thin(pts: List<PlacePoint>): List<PlacePoint> {
            var out = pts
            // Each pass keeps indices 0, 2, 4 and so on, roughly halving the list: 1500 points
            // become 750, then 375. The result is therefore at most CHART_POINTS and is never
            // empty for a non-empty input.
            while (out.size > CHART_POINTS) out = out.filterIndexed { i, _ -> i % 2 == 0 }
            return out
        }

        /**
         * Builds an explicit intent for this service, applies the caller's extras and starts it.
         * On Android O and later a foreground start obliges the service to call startForeground
         * shortly afterwards, which onStartCommand always does first. The other actions use a
         * plain start, which the system may refuse while the app is in the background.
         */
        private fun send(context: Context, action: String, foreground: Boolean,
                         boot: Intent.() -> Unit = {}) {
            val intent = Intent(context, TrackRecorderService::class.java).setAction(action).apply(boot)
            try {
                if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                // The system can refuse the start; record it instead of crashing.
                CrashGuard.record("recorder action $action refused", e)
            }
        }

        /**
         * The activity travels as its enum name and is matched back by name in onStartCommand, so
         * an unknown name becomes null rather than failing.
         */
        fun record(context: Context, name: String? = null, activity: TrackActivity? = null) =
            send(context, ACTION_RECORD, foreground = true) {
                putExtra(EXTRA_NAME, name)
                putExtra(EXTRA_ACTIVITY, activity?.name)
            }

        /** Resume appending to an existing recorded track. */
        fun continueTrack(context: Context, placemarkId: Long) =
            send(context, ACTION_CONTINUE, foreground = true) { putExtra(EXTRA_ID, placemarkId) }

        /**
         * Stop, pause, resume, rename and activity changes act on the session only and are sent as
         * plain starts; if the start is refused, send records it and the action is dropped.
         */
        fun stopRecording(context: Context) =
            send(context, ACTION_STOP_RECORD, foreground = false)

        fun pause(context: Context) = send(context, ACTION_PAUSE, foreground = false)
        fun resume(context: Context) = send(context, ACTION_RESUME, foreground = false)

        fun rename(context: Context, name: String) =
            send(context, ACTION_RENAME, foreground = false) { putExtra(EXTRA_NAME, name) }

        fun setActivity(context: Context, activity: TrackActivity?) =
            send(context, ACTION_ACTIVITY, foreground = false) {
                putExtra(EXTRA_ACTIVITY, activity?.name)
            }

        /**
         * Starting is enough here: onStartCommand goes foreground and runs ensureRunning, and the
         * action turns the guidance flag on while a target is set.
         */
        fun guide(context: Context) = send(context, ACTION_GUIDE, foreground = true)
    }

    /**
     * Resolved through the application on every access, so it is only usable once the service is
     * attached; recorder holds the shared RecorderState that every step below reads and updates.
     */
    internal val c get() = (application as SoraApplication).container
    internal val recorder get() = c.recorder

    /**
     * SupervisorJob keeps one failing collector from cancelling the others, and the CrashGuard
     * handler receives their uncaught exceptions; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CrashGuard.handler)
    private var locationJob: Job? = null
    private var watchJobs: List<Job> = emptyList()
    private var sensorJobs: List<Job> = emptyList()
    private val lock = Mutex()

    // Recording session state; [points] is guarded by [lock].
    private val points = ArrayList<PlacePoint>()
    /**
     * Wall-clock time of the last database write; onPosition flushes again once more than FLUSH_MS
     * has passed since it.
     */
    private var lastFlush = 0L
    /**
     * Wall-clock time of the latest fix, written by the position collector and read by the
     * watchdog coroutine. A value of 0 means no fix yet in this service's lifetime, which keeps
     * the watchdog silent.
     */
    @Volatile private var lastFixAt = 0L
    private var lastNotify = 0L
    internal var stepsOffset = 0
    /**
     * Step count at the last kept point, so each kept point is credited only with the steps taken
     * since the previous one.
     */
    internal var stepsAtLastPoint = 0
    internal var pausedSteps: Int? = null
    private val proximity = ProximityWatcher()
    private val guidance = GuidanceWatcher()
    /**
     * Waypoints that carry an alert radius, reloaded from the database at most once a minute as
     * tracked by alertPointsAt.
     */
    private var alertPoints: List<ProximityWatcher.AlertPoint> = emptyList()
    private var alertPointsAt = 0L

    // Sensors.
    @Volatile internal var steps = 0
    private var stepSource = StepTracker.Source.NONE
    internal val cadence = CadenceMeter()
    private var classifier = ActivityClassifier()
    internal var altitude = TrackAltitude()
    private var extra = TrackExtraStats()
    @Volatile internal var pressure: Float? = null

    /**
     * Last terrain lookup: where it was made, the elevation found and when; terrainNear replaces
     * it from a background lookup.
     */
    @Volatile private var terrain: Triple<GeoPoint, Double, Long>? = null
    private var terrainLookup: Job? = null
    /**
     * Reference elevation for the climb and descent hysteresis in onPosition; it is null until the
     * first fix with an elevation.
     */
    private var eleRef: Double? = null

    /**
     * Starts true and is set from the first emission of locationEnabledFlow; the watchdog never
     * flags a lost signal while it is false.
     */
    @Volatile internal var locationOn = true

    private var coach: AudioCoach? = null

    /** Latest settings, mirrored from the repository so they can be read synchronously. */
    internal val settings = MutableStateFlow(Settings())

    // Keeps the CPU running while the app is backgrounded.
    private val wakeLock by lazy { BackgroundTracking.newWakeLock(this, "track") }
    /**
     * Acquiring with a two-hour timeout means the lock can't stay held indefinitely if release is
     * never reached. It is released only when held, and any failure is swallowed by runCatching; a
     * null wakeLock makes this a no-op.
     */
    private fun holdAwake(on: Boolean) {
        runCatching {
            if (on) wakeLock?.acquire(2 * 60 * 60_000L) else if (wakeLock?.isHeld == true) wakeLock?.release()
        }
    }

    /** Cancel any running position collector and start a fresh one. */
    internal fun restartLocation() {
        // Cancelling first ensures only one collector feeds onPosition. The fresh collector
        // subscribes to positionFlow again, which ensureRunning and the location-toggle watcher
        // both rely on.
        locationJob?.cancel()
        locationJob = scope.launch { c.sensors.locationRepository.positionFlow().collect(RestartLocationCollector(this@TrackRecorderService)) }
    }

    /**
     * Returning null rejects binding; all control goes through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channels must exist before the foreground notification is posted.
        Notifications.ensureChannels(this)
        try {
            // Going foreground comes before any other work, because a foreground start must be
            // followed promptly by startForeground. The location service type is passed only on Q
            // and later.
            ServiceCompat.startForeground(
                this, 2005, Notifications.recording(this, recorder.state.value),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
            )
        } catch (e: Exception) {
            // Going foreground can be refused: record it and report it in the
            // recorder state instead of taking the process down.
            CrashGuard.record("recorder could not start", e)
            recorder.update {
                it.copy(lastAlert = "Recording couldn't start — check the location permission")
            }
            stopSelf()
            // With START_NOT_STICKY the system does not recreate the service after killing it.
            return Service.START_NOT_STICKY
        }
        // Idempotent: the watchers and position collector are launched only when the collector
        // isn't already active.
        ensureRunning()
        // Handle the action the service was started with; a null intent carries no action, and
        // the service simply keeps its watchers running.
        scope.launch { StartCommandHandler(intent, this@TrackRecorderService).run() }
        return Service.START_NOT_STICKY
    }

    private fun ensureRunning() {
        // An active position collector means the watchers are already running, so repeated start
        // commands don't launch duplicates.
        if (locationJob?.isActive == true) return
        // The audio coach is created once here and shut down in onDestroy.
        if (coach == null) coach = AudioCoach(this)

        watchJobs = listOf(
            // Settings cache; sensors restart with new settings mid-recording.
            scope.launch {
                // Each emission updates the mirrored settings. During a recording the sensors are
                // also restarted, so a changed step or altitude setting applies at once.
                val mirror = EnsureRunningSettingsCollector(this@TrackRecorderService)
                c.settings.settings.collect { st ->
                    mirror.emit(st)
                    if (recorder.state.value.recording) startSensors(st)
                }
            },
            // Navigation target appears or clears → guidance flag; the service may no longer be
            // needed. The current target is delivered on subscription; skipping that first value
            // means only real changes can stop the service.
            scope.launch {
                c.mapBus.target.collect(
                    EnsureRunningNavTargetCollector(this@TrackRecorderService, Ref.BooleanRef().apply { element = true }),
                )
            },
            // The baro prompt stamps an offset on the altitude tracker.
            scope.launch { c.baroOffset.collect(EnsureRunningAltitudeCollector(this@TrackRecorderService)) },
            // Location toggled in the system settings: tracked so the GPS watchdog
            // stays quiet while it is off; the user is warned while it matters, and positions are
            // subscribed again when it comes back on.
            scope.launch {
                c.sensors.locationRepository.locationEnabledFlow().collect(
                    EnsureRunningLocationCollector(this@TrackRecorderService, Ref.BooleanRef().apply { element = locationOn }),
                )
            },
            // GPS watchdog: while recording, no fix for GPS_LOST_MS marks the signal
            // as lost and, if enabled, warns once; the next fix clears it.
            scope.launch {
                // The check runs every 5 s, so a lost signal is noticed 30 to 35 s after the last
                // fix. The !gpsLost condition makes the warning fire once per loss, and onPosition
                // clears the flag on the next fix.
                while (isActive) {
                    delay(5_000)
                    val st = recorder.state.value
                    val now = System.currentTimeMillis()
                    if (st.recording && !st.paused && locationOn && lastFixAt > 0 &&
                        now - lastFixAt > GPS_LOST_MS && !st.gpsLost
                    ) {
                        recorder.update { it.copy(gpsLost = true) }
                        if (settings.value.gpsLossWarning) {
                            Notifications.showGpsLost(this@TrackRecorderService)
                            vibrate()
                            speak("GPS signal lost")
                        }
                    }
                    // Keep the ongoing notification current.
                    refreshNotification(force = false)
                }
            },
        )
        // Started last; ensureRunning checks this job's state on later calls.
        restartLocation()
    }

    // Sensor collectors run until cancelled; they write straight into the fields.
    private fun startSensors(st: Settings) {
        // Previous collectors are cancelled first, so a restart never leaves two step trackers or
        // pressure collectors writing the same fields.
        sensorJobs.forEach { it.cancel() }
        val jobs = mutableListOf<Job>()
        if (st.countSteps) {
            val tracker = StepTracker(this)
            // The source is recorded before the tracker runs. With NONE, onPosition stores points
            // without step counts and skips cadence.
            stepSource = tracker.source()
            jobs += scope.launch { StartSensorsRunner(tracker, this@TrackRecorderService).run() }
        } else stepSource = StepTracker.Source.NONE
        // Pressure is collected only in AUTO or BARO mode on devices with a barometer. Otherwise
        // it is set to null, so the altitude tracker gets no pressure input.
        val mode = AltitudeSourceMode.of(st.altitudeSource)
        if (c.sensors.hasPressureSensor() &&
            (mode == AltitudeSourceMode.AUTO ||
                mode == AltitudeSourceMode.BARO)) {
            jobs += scope.launch { c.sensors.pressureRepository.pressureFlow(3).collect(StartSensorsPressureCollector(this@TrackRecorderService)) }
        } else pressure = null
        sensorJobs = jobs
        recorder.update { it.copy(stepSource = stepSource.label) }
    }

    /** Fresh recording session: counters, detectors, elevation baseline. */
    private fun resetExtras(st: Settings) {
        // Clears every per-session counter so a new session starts without readings from the
        // previous one; continueRecording then restores its stored totals over these values.
        steps = 0; stepsOffset = 0; stepsAtLastPoint = 0; pausedSteps = null
        classifier = ActivityClassifier()
        // The new altitude tracker receives the current manual barometer offset; later offsets
        // arrive through the baroOffset watcher.
        altitude = TrackAltitude(AltitudeSourceMode.of(st.altitudeSource))
            .also { it.setManualOffset(c.baroOffset.value) }
        extra = TrackExtraStats()
        eleRef = null
        terrain = null
    }

    // ── Start / continue / stop ─────────────────────────────────────────────────

    internal suspend fun startRecording(name: String?, activity: TrackActivity?) {
        val now = System.currentTimeMillis()
        // Settings equal to the defaults are taken as not yet mirrored, so the repository's
        // current value is read instead.
        val st = settings.value.takeIf { it != Settings() } ?: c.settings.current()
        // The automatic name is the activity label or Track, then a middle dot, then day, short
        // month and time in the device locale.
        val autoName = buildString {
            append(activity?.label ?: "Track").append(" · ")
            append(SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(now)))
        }
        val finalName = name?.takeIf { it.isNotBlank() } ?: autoName
        val folder = c.places.folderId("Recorded tracks")
        // The placemark is created with no points before any fix arrives, so flush has an id to
        // write to from the first interval on.
        val id = c.places.add(
            PlaceType.TRACK, finalName, emptyList(), folderId = folder,
            color = "#FF3B30",
        )
        // The chosen activity is stored on the new placemark right away, before the first flush.
        if (activity != null) {
            c.places.get(id)?.let { c.places.update(it.copy(activity = activity.name)) }
        }
        // Cleared under the lock because the position collector may be appending at the same time.
        lock.withLock { points.clear() }
        lastFlush = now
        resetExtras(st)
        val batteryPct = battery()
        // Builds a fresh state that keeps only the guidance flag, so counters, chart and messages
        // from an earlier session don't carry over.
        recorder.update {
            RecorderState(
                recording = true, placemarkId = id, name = finalName, startedAt = now,
                batteryStart = batteryPct, batteryNow = batteryPct, guidance = it.guidance,
                chosenActivity = activity, locationOff = !locationOn,
            )
        }
        startSensors(st)
        holdAwake(true)
        speak("Recording started")
    }

    /** Continue appending to an existing recorded track. */
    internal suspend fun continueRecording(id: Long) {
        // Ignored during a recording, so a running session is never replaced.
        if (recorder.state.value.recording) return
        val rec = c.places.get(id)?.takeIf { it.placeType == PlaceType.TRACK } ?: return
        val st = settings.value.takeIf { it != Settings() } ?: c.settings.current()
        val pts = rec.points
        // Distance, moving time, gain and loss are recomputed from the stored points, because
        // onPosition only adds increments to them.
        val stats = PlaceStatsCalculator.compute(PlaceType.TRACK, pts)
        lock.withLock {
            points.clear()
            points.addAll(pts)
        }
        lastFlush = System.currentTimeMillis()
        resetExtras(st)
        // The stored extra stats replace the fresh ones from resetExtras, so activity times and
        // max speed keep accumulating.
        extra = rec.extraStats ?: TrackExtraStats()

        // Counters continue from the stored totals.
        rec.steps?.let {
            // All three step fields start from the stored total, so dSteps in onPosition counts
            // only new steps.
            stepsOffset = it; steps = it; stepsAtLastPoint = it
        }
        // Climb/descent compares each fix with the last reference elevation — seed
        // it from the stored polyline.
        eleRef = pts.lastOrNull { it.ele != null }?.ele
        val batteryPct = battery()
        recorder.update {
            // startedAt falls back to the current time only for a track with no points. The tail
            // keeps the last 5000 positions, and thin cuts the chart to at most CHART_POINTS.
            RecorderState(
                recording = true, placemarkId = rec.id, name = rec.name,
                startedAt = pts.firstOrNull()?.t ?: System.currentTimeMillis(),
                points = pts.size, distanceM = stats.lengthM, movingS = stats.movingS ?: 0L,
                batteryStart = batteryPct, batteryNow = batteryPct, guidance = it.guidance,
                tail = pts.takeLast(5000).map { p -> p.geo }, chart = thin(pts),
                chosenActivity = rec.trackActivity, steps = steps,
                maxSpeedMps = extra.maxSpeedMps, gainM = stats.gainM ?: 0.0, lossM = stats.lossM ?: 0.0,
                locationOff = !locationOn,
            )
        }
        startSensors(st)
        holdAwake(true)
        speak("Recording resumed")
    }

    internal suspend fun rename(name: String) {
        // The name is trimmed and cut to 120 characters; a blank result leaves it unchanged.
        val clean = name.trim().take(120).takeIf { it.isNotEmpty() } ?: return
        recorder.update { it.copy(name = clean) }
        // The state is renamed even with no open placemark; the database rename needs one.
        recorder.state.value.placemarkId?.let { c.places.rename(it, clean) }
    }

    internal suspend fun stopRecording() {
        val state = recorder.state.value
        if (!state.recording) return
        // Sensors are cancelled before the final flush, which runs with force set so the stored
        // activity gets resolved.
        sensorJobs.forEach { it.cancel() }
        sensorJobs = emptyList()
        flush(force = true)
        holdAwake(false)
        c.liveShare.stop(LiveKind.TRACK)
        val kept = lock.withLock { points.size }
        var stoppedId: Long? = null
        // A track with fewer than two points has no length, so its placemark is deleted and
        // lastSavedId keeps its previous value.
        if (kept < 2) {
            // Too short to keep: remove the placemark.
            state.placemarkId?.let { id ->
                c.places.get(id)?.let { c.places.delete(it) }
            }
        } else {
            stoppedId = state.placemarkId
        }
        // The outcome message goes through the lastAlert field, which alerts also use as their
        // message line.
        recorder.update {
            it.copy(
                recording = false, paused = false, placemarkId = null,
                lastAlert = if (kept < 2) "Track too short, not saved" else "Saved “${it.name}”",
                gpsLost = false, lastSavedId = stoppedId ?: it.lastSavedId,
            )
        }
        Notifications.cancel(this, 2008)
        speak("Recording stopped")
    }

    // ── Position handling ───────────────────────────────────────────────────────

    internal suspend fun onPosition(pos: PositionData) {
        // Runs for every fix. The same fix drives the recording, when one is running and not
        // paused, and the alerts, when navAlerts is on.
        val st = settings.value
        val me = GeoPoint(pos.latitude, pos.longitude)
        // Point times come from the fix timestamp, while lastFixAt uses the wall clock so the
        // watchdog compares it with its own clock.
        val now = pos.timestamp
        lastFixAt = System.currentTimeMillis()
        val s = recorder.state.value
        // The first fix after a loss clears the flag and cancels the loss notification.
        if (s.gpsLost) {
            recorder.update { it.copy(gpsLost = false) }
            Notifications.cancel(this, 2008)
            if (st.gpsLossWarning) speak("GPS signal back")
        }

        if (s.recording && !s.paused) {
            val speed = pos.groundSpeedMps
            // Terrain lookups never block: only the cached value is used here.
            val ground = terrainNear(me, st)
            // Cadence is read only when a step source exists.
            val spm = if (stepSource != StepTracker.Source.NONE) cadence.spm(System.currentTimeMillis()) else null
            // The classifier receives height above ground, which is GPS altitude minus cached
            // terrain; it is null when no terrain value lies near.
            val activity = classifier.update(now, spm, speed, ground?.let { pos.altitudeMslMeters - it })

            // A chosen activity wins outright; otherwise the detected one decides.
            val onFoot = (s.chosenActivity ?: activity).let { it.onFoot || it == TrackActivity.CYCLE }
            // Cycling counts as on foot for the altitude tracker, alongside the activities flagged
            // onFoot.
            val ele = altitude.update(now, pos.altitudeMslMeters, pos.verticalAccuracyM?.toDouble(), pressure, ground, onFoot)
            // Points carry a step count only when a step source exists; otherwise the field is
            // null.
            val point = PlacePoint(pos.latitude, pos.longitude, ele, now, if (stepSource != StepTracker.Source.NONE) steps else null)

            lock.withLock {
                val last = points.lastOrNull()
                // RecordFilter decides from the last kept point, the fix accuracy and the
                // configured interval and minimum distance.
                if (!RecordFilter.accept(last, point, pos.accuracyM,
                        st.recordIntervalS, st.recordMinDistanceM)) {
                    // Point not kept: only the live readings change.
                    recorder.update {
                        it.copy(
                            speedMps = speed, eleM = ele ?: it.eleM, activity = activity,
                            accuracyM = pos.accuracyM, altitudeSource = altitude.source,
                        )
                    }
                    return@withLock
                }
                // dt is whole seconds, truncated, so a gap of 1999 ms gives 1. Both dist and dt
                // are 0 for the first point.
                val dist = last?.let { GeoMath.distanceM(it.geo, me) } ?: 0.0
                val dt = last?.t?.let { (now - it) / 1000 } ?: 0L
                points += point

                // Clamped at 0, so a step count lower than at the last point never subtracts.
                val dSteps = max(steps - stepsAtLastPoint, 0)
                stepsAtLastPoint = steps
                // Stats accumulate only for gaps of 1 to 300 s. The first point (dt 0) and any gap
                // over five minutes add nothing.
                if (dt in 1L..300L) extra = extra.add(activity, dt, dist, dSteps)
                // Max speed needs an accuracy better than 30 m. A fix without an accuracy value
                // counts as 0 and passes.
                if (speed > extra.maxSpeedMps && (pos.accuracyM ?: 0f) < 30f)
                    extra = extra.copy(maxSpeedMps = speed)
                var climb = 0.0
                var descent = 0.0
                // Elevation changes are counted with a 3 m hysteresis against eleRef. From 100 m,
                // a reading of 102 m adds nothing and keeps the reference, while 103.5 m adds 3.5
                // m of climb and moves the reference to 103.5. Small noise therefore never
                // accumulates as gain or loss.
                if (ele != null) {
                    val ref = eleRef
                    if (ref == null) eleRef = ele
                    else {
                        val dv = ele - ref
                        if (dv >= 3.0) { climb = dv; eleRef = ele }
                        else if (dv <= -3.0) { descent = -dv; eleRef = ele }
                    }
                }

                val batteryPct = battery()
                // Once the chart in state reaches CHART_POINTS it is halved: 600 points become
                // 300, and the new point makes 301.
                val chart = if (s.chart.size >= CHART_POINTS)
                    s.chart.filterIndexed { i, _ -> i % 2 == 0 } + point
                else s.chart + point
                // Updated inside the lock so pointCount matches the list. Moving time counts a gap
                // only at 0.5 m/s or more; for example, 6 m over 10 s is 0.6 m/s and adds 10 s.
                recorder.update {
                    it.copy(
                        points = points.size, distanceM = it.distanceM + dist,
                        movingS = it.movingS + if (dt > 0 && dist / dt >= 0.5) dt else 0L,
                        speedMps = speed, eleM = ele, batteryNow = batteryPct,
                        tail = (it.tail + me).takeLast(5000), chart = chart,
                        activity = activity, cadenceSpm = spm?.toInt(),
                        maxSpeedMps = extra.maxSpeedMps,
                        gainM = it.gainM + climb, lossM = it.lossM + descent,
                        accuracyM = pos.accuracyM, altitudeSource = altitude.source,
                    )
                }
            }

            // Feed the live share only while someone is sharing the track.
            if (c.liveShare.isSharing(LiveKind.TRACK)) {
                // This runs for every fix during a recording, including fixes the filter
                // discarded.
                c.liveShare.feed(
                    LiveKind.TRACK,
                    LivePoint(
                        t = now,
                        lat = pos.latitude,
                        lon = pos.longitude,
                        alt = ele,
                        spd = speed,
                        bat = battery(),
                    ),
                )
            }
            // The periodic flush sits on the position path, so no writes happen while no fixes
            // arrive.
            if (System.currentTimeMillis() - lastFlush > FLUSH_MS) {
                flush(false)
                holdAwake(true)
            }
        }

        // Alerts run while navigating too, not only while recording.
        if (st.navAlerts) checkAlerts(me, pos, st)
        refreshNotification(force = false)
    }

    /** Throttled terrain lookup: returns the last known value near [me]
     *  and refreshes in the background — never awaits the network. */
    private fun terrainNear(me: GeoPoint, st: Settings): Double? {
        // GPS-only mode never uses terrain.
        if (AltitudeSourceMode.of(st.altitudeSource) ==
            AltitudeSourceMode.GPS) return null
        val cached = terrain
        // A refresh starts when there is no cache, when the cache was made 25 m or more away, or
        // when it is a minute old. Only one lookup runs at a time, and a failed lookup leaves the
        // cache unchanged.
        if (cached == null || GeoMath.distanceM(cached.first, me) >= 25.0 ||
            System.currentTimeMillis() - cached.third >= 60_000) {
            if (terrainLookup?.isActive != true) terrainLookup = scope.launch {
                runCatching { c.elevation.elevation(me, true) }.getOrNull()
                    ?.let { terrain = Triple(me, it, System.currentTimeMillis()) }
            }
        }
        // A cache up to 150 m away is still used while a refresh runs. At 40 m the old value is
        // returned and a lookup starts; at 200 m the result is null until the lookup finishes.
        if (cached == null || GeoMath.distanceM(cached.first, me) >= 150) return null
        return cached.second
    }

    private suspend fun checkAlerts(me: GeoPoint, pos: PositionData, st: Settings) {
        val now = System.currentTimeMillis()
        // Waypoints are reloaded at most once a minute, and those without points or an alert
        // radius are skipped.
        if (now - alertPointsAt > 60_000) {
            alertPoints = c.places.alertWaypoints().mapNotNull { w ->
                val geo = w.points.firstOrNull()?.geo ?: return@mapNotNull null
                ProximityWatcher.AlertPoint(w.id, w.name, geo, w.alertRadiusM ?: return@mapNotNull null)
            }
            alertPointsAt = now
        }
        // Each hit that proximity.check returns raises its own alert.
        proximity.check(me, alertPoints).forEach { hit ->
            alert("Near ${hit.name}", "Within ${Units.distance(hit.radiusM, st.units)}",
                spoken = "Approaching ${hit.name}")
        }
        // Route guidance runs only while a target is set; GuidanceWatcher turns the navigation
        // info into arrival, off-route and back-on-route events.
        c.mapBus.target.value?.let { target ->
            val nav = Navigator.info(me, pos.groundSpeedMps, pos.trackDegrees, target)
            when (guidance.check(nav, target)) {
                GuidanceWatcher.Event.ARRIVED ->
                    alert("Arrived", target.name, spoken = "Arrived at ${target.name}")
                GuidanceWatcher.Event.OFF_ROUTE ->
                    alert("Off route", "${Units.distance(nav.crossTrackM, st.units)} from ${target.name}",
                        spoken = "Off route")
                GuidanceWatcher.Event.BACK_ON_ROUTE ->
                    alert("Back on route", target.name, spoken = "Back on route")
                null -> Unit
            }
        }
    }

    private fun alert(title: String, text: String, spoken: String) {
        // An alert writes its text to the state's message field, then notifies, vibrates and
        // speaks.
        recorder.update { it.copy(lastAlert = "$title — $text") }
        Notifications.showNavAlert(this, title, text)
        vibrate()
        speak(spoken)
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    internal fun speak(text: String) {
        // Stays silent unless the audio coach setting is on; coach is null after onDestroy.
        if (settings.value.audioCoach) coach?.say(text)
    }

    internal suspend fun flush(force: Boolean = false) {
        val state = recorder.state.value
        // Without an open placemark there is nothing to write.
        val id = state.placemarkId ?: return
        // The copy is taken under the lock, so the database write doesn't hold it and onPosition
        // can keep appending.
        val snapshot = lock.withLock { points.toList() }
        // Set before writing, so a slow write doesn't trigger another flush from the next fix.
        lastFlush = System.currentTimeMillis()
        // NonCancellable so the write completes even if the caller is cancelled.
        withContext(NonCancellable) { flushEntity(id, state, force, snapshot) }
    }

    /** Write the point snapshot, name, steps, extra stats and activity to the
     *  track's placemark. */
    private suspend fun flushEntity(id: Long, state: RecorderState, force: Boolean, snapshot: List<PlacePoint>) {
        // A placemark deleted in the meantime is skipped.
        val rec = c.places.get(id) ?: return
        // Cadence is average steps per moving minute, computed only after more than 60 s of moving
        // time; for example, 1200 steps in 600 s gives 120.
        var completeStats = extra.copy(
            cadenceSpm = state.movingS.takeIf { it > 60 && steps > 0 }
                ?.let { steps * 60.0 / it },
            altitudeSource = altitude.source.ifEmpty { extra.altitudeSource },
            stepSource = stepSource.label,
        )
        // On the final flush the activity is the chosen one, else the dominant detected one, else
        // the stored one. Interim flushes store only a chosen activity or keep the stored value.
        c.places.update(rec.copy(
            // A blank name keeps the stored one.
            name = state.name.ifBlank { rec.name },
            pointsJson = PlacePointsCodec.encode(snapshot),
            // Without a step source and no counted steps, keep the stored count.
            steps = (if (stepSource == StepTracker.Source.NONE && steps <= 0) null else steps) ?: rec.steps,
            statsJson = TrackExtraStats.encode(completeStats),
            activity = if (force)
                (state.chosenActivity ?: completeStats.dominant() ?: rec.trackActivity)?.name
            else state.chosenActivity?.name ?: rec.activity,
        ))
    }

    /** Build and post the ongoing recording notification — but at most once per
     *  5 s unless [force]d, so we don't churn the system UI on every fix. */
    internal fun refreshNotification(force: Boolean = false) {
        // Throttled to once per 5 s unless forced. Both onPosition and the watchdog call it, so
        // the notification stays current even without fixes.
        val now = System.currentTimeMillis()
        if (!force && now - lastNotify < 5_000) return
        lastNotify = now
        val state = recorder.state.value
        Notifications.update(this, 2005,
            Notifications.recording(this, state, settings.value.units,
                c.liveShare.isSharing(LiveKind.TRACK)))
    }

    internal fun maybeStop() {
        // Recording, or navigation with navAlerts on, keeps the service alive. Otherwise it leaves
        // the foreground, removes its notification and stops.
        val recording = recorder.state.value.recording
        val navigating = c.mapBus.target.value != null && settings.value.navAlerts
        if (!recording && !navigating) {
            Notifications.cancel(this, 2007)
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * A capacity outside 0..100 or any exception yields null.
     */
    private fun battery(): Int? = try {
        val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
        bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 }
    } catch (e: Throwable) { null }

    internal fun vibrate() {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
        else @Suppress("DEPRECATION") getSystemService(VIBRATOR_SERVICE) as? Vibrator
        // The waveform is no delay, 200 ms on, 120 ms off and 200 ms on; -1 plays it once.
        val pattern = longArrayOf(0, 200, 120, 200)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
        else @Suppress("DEPRECATION") vibrator?.vibrate(pattern, -1)
    }

    /**
     * Order matters here. The final flush runs before the scope is cancelled, and the recorder
     * state is reset so no session or alert flags remain after the service is gone.
     */
    override fun onDestroy() {
        // A session still recording is saved and closed.
        if (recorder.state.value.recording) {
            // Bounded so onDestroy can't hang; the final flush is NonCancellable.
            runBlocking {
                withTimeoutOrNull(2_000) { OnDestroyFlusher(this@TrackRecorderService).run() }
            }
            c.liveShare.stop(LiveKind.TRACK)
            // lastSavedId points at the track that was open, so it can still be found afterwards.
            recorder.update { s ->
                s.copy(recording = false, paused = false, lastSavedId = s.placemarkId ?: s.lastSavedId)
            }
        }
        recorder.update { it.copy(guidance = false, locationOff = false, gpsLost = false) }
        holdAwake(false)
        Notifications.cancel(this, 2007)
        // All collectors are cancelled explicitly before the scope itself.
        locationJob?.cancel(); watchJobs.forEach { it.cancel() }; sensorJobs.forEach { it.cancel() }
        coach?.shutdown(); coach = null
        scope.cancel()
        super.onDestroy()
    }
}
