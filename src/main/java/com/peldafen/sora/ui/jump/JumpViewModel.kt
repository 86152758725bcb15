package com.peldafen.sora.ui.jump

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.LandingAreaEntity
import com.peldafen.sora.core.data.OsmHazardEntity
import com.peldafen.sora.core.share.LiveKind
import com.peldafen.sora.core.share.LiveShareState
import com.peldafen.sora.core.weather.ConditionsRepository
import com.peldafen.sora.core.weather.DzConditions
import com.peldafen.sora.jump.JumpPhase
import com.peldafen.sora.jump.JumpTrackingService
import com.peldafen.sora.jump.LiveJumpState
import com.peldafen.sora.jump.SensorSnapshot
import com.peldafen.sora.ui.components.Links
import com.peldafen.sora.util.CrashGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Coordinates the live jump flow for the screen:
 *
 *  • [live] / [sensorCheck] — passthrough to the shared jump session.
 *  • [conditions] — the active dropzone's forecast.
 *  • [recheck] — re-runs the sensor capability/permission check.
 */
class JumpViewModel(private val container: AppContainer) : ViewModel() {

    val live: StateFlow<LiveJumpState> = container.jumpSession.state

    /** The user's active dropzone. */
    val activeDz: StateFlow<DropZoneEntity?> = container.dropZones.observeActive()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Landing areas of the active dropzone. */
    val areas: StateFlow<List<LandingAreaEntity>> = container.dropZones.observeActive().flatMapLatest { d ->
        d?.let { container.dropZones.observeAreas(it.id) } ?: flowOf(emptyList())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Cached forecast for the active DZ combined with settings and the current time. */
    val conditions: StateFlow<DzConditions?> = container.dropZones.observeActive().flatMapLatest { d ->
        if (d == null) flowOf<Pair<com.peldafen.sora.core.data.DropZoneEntity?, com.peldafen.sora.core.data.WeatherCacheEntity?>>(null to null)
        else container.conditions.observeCache(d.id).map { d to it }
    }.combine(container.settings.settings) { (zone, cache), settings ->
        if (zone == null || cache == null) null
        else ConditionsRepository.build(zone, cache, settings, System.currentTimeMillis())
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** OSM hazards for the active DZ. */
    val hazards: StateFlow<List<OsmHazardEntity>> = container.dropZones.observeActive().flatMapLatest { d ->
        d?.let { container.geo.observeHazards(it.id) } ?: flowOf(emptyList())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Starting at 0 means the first subscription to sensorCheck runs one check without any recheck
     * call.
     */
    private val permissionTick = MutableStateFlow(0)

    /**
     * A StateFlow ignores assignments equal to its current value, so the counter is incremented to
     * guarantee a new value and a new check on each call.
     */
    fun recheck() { permissionTick.value += 1 }

    /** Sensor availability snapshot, recomputed whenever [recheck] is called. */
    val sensorCheck: StateFlow<SensorSnapshot> = permissionTick.flatMapLatest {
        // flatMapLatest cancels the previous sensorCheck() collection on every tick and starts a
        // fresh one, so a recheck replaces any check still in progress.
        container.jumpSession.sensorCheck()
    }.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(2_000),
        SensorSnapshot(),
    )

    /** The live-share broadcast state. */
    val liveShare: StateFlow<LiveShareState?> = container.liveShare.state

    /** Whether an account is signed in. */
    val signedIn = container.account.account
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), container.account.account.value != null)

    /** Remembers that the user wants this jump shared live. */
    val liveWanted = MutableStateFlow(false)

    /** Starts foreground tracking; if live-share is wanted, begins the broadcast and shares its link. */
    fun start(context: Context) {
        JumpTrackingService.start(context)
        // Tracking always starts, but a second JUMP broadcast is never opened while one is already
        // sharing.
        if (liveWanted.value && !container.liveShare.isSharing(LiveKind.JUMP)) {
            // A blank or missing dropzone name falls back to "Skydive"; otherwise a dropzone named
            // "Eloy" gives "Jump at Eloy".
            val place = activeDz.value?.name?.takeIf { it.isNotBlank() }?.let { "Jump at $it" } ?: "Skydive"
            val stream = container.liveShare.start(
                LiveKind.JUMP,
                place,
            )
            // The link is shared only when the broadcast actually started; a null result leaves
            // tracking running without sharing.
            if (stream != null) shareLiveLink(context)
        }
    }

    /** Shares the current live-share link. */
    fun shareLiveLink(context: Context) {
        // Does nothing when no broadcast is active.
        val stream = container.liveShare.state.value ?: return
        // The name is null when no account is signed in.
        val name = container.account.account.value?.user?.shownName
        Links.share(context, stream.shareText(name))
    }

    /** Ends the live broadcast. */
    fun stopLive() {
        container.liveShare.stop()
    }

    fun stop(context: Context) {
        JumpTrackingService.stop(context)
    }

    fun forcePhase(phase: JumpPhase) {
        // LANDED runs in viewModelScope with CrashGuard.handler, so a failure there goes to the
        // handler; every other phase is applied synchronously.
        if (phase == JumpPhase.LANDED) viewModelScope.launch(CrashGuard.handler) { container.jumpSession.forceLanded() }
        else container.jumpSession.forcePhase(phase)
    }

    fun finish() {
        container.jumpSession.reset()
    }
}
