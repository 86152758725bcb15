package com.peldafen.sora.ui.log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.account.ProfileRepository
import com.peldafen.sora.core.calc.Achievements
import com.peldafen.sora.core.calc.LogStats
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.io.FlySightImporter
import com.peldafen.sora.core.io.FlySightParser
import com.peldafen.sora.util.CrashGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

class LogViewModel(private val c: AppContainer) : ViewModel() {

    val filterDz = MutableStateFlow<String?>(null)
    val filterYear = MutableStateFlow<String?>(null)

    /**
     * WhileSubscribed(5_000) keeps the upstream running for 5 s after the last collector leaves,
     * so a brief resubscription reuses it.
     */
    val jumps: StateFlow<List<JumpEntity>> =
        c.jumps.observeLogged().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val rigs = c.gear.observeRigs().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Whole-logbook totals — from *all* logged jumps, never the search-filtered list. */
    val stats: StateFlow<LogStats?> = combine(jumps, rigs) { jumps, rigs ->
        LogStats.compute(jumps, rigs.associate { it.id to it.name })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Badge tally (earned / total) computed from the logged jumps and recorded tracks. */
    val badgeCount: StateFlow<Pair<Int, Int>?> = combine(jumps, c.places.observeTracks()) { jumps, tracks ->
        val badges = Achievements.evaluate(jumps, tracks.map { ProfileRepository.trackInfo(it) })
        // Earned first, total second, e.g. 3 to 10; stays null until the first jumps and tracks
        // arrive.
        badges.count { it.earned } to badges.size
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val dropZones = c.dropZones.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun toggleSkill(id: String) {
        viewModelScope.launch(CrashGuard.handler) {
            // Toggling inside update reads and writes progressDone in one step: an id already
            // present is removed, an absent one is added.
            c.settings.update { s ->
                val done = if (id in s.progressDone) s.progressDone - id else s.progressDone + id
                s.copy(progressDone = done)
            }
        }
    }

    /** Latest draft jump, if any. */
    val draft: StateFlow<JumpEntity?> =
        c.jumps.observeLatestDraft().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Error message from the last FlySight import attempt, or null after a successful import. */
    val importMessage = MutableStateFlow<String?>(null)

    /**
     * Import a FlySight TRACK.CSV. The track becomes a single *new* jump appended to the log,
     * together with its track points; it is never merged with an existing jump. On success,
     * hands the new jump's id to [onCreated].
     */
    fun importFlySight(text: String, onCreated: (Long) -> Unit) {
        viewModelScope.launch(CrashGuard.handler) {
            // Parsing a whole CSV runs off the main thread.
            val samples = withContext(Dispatchers.Default) { FlySightParser.parse(text) }
            // An empty parse result is treated as a wrong file type; the import stops here before
            // anything is written to the log.
            if (samples.isEmpty()) { importMessage.value = "Not a FlySight TRACK.CSV file"; return@launch }
            val s = c.settings.current()
            val imported = withContext(Dispatchers.Default) {
                FlySightImporter.build(
                    samples = samples,
                    dropZone = c.dropZones.active(),
                    jumpNumber = c.jumps.nextJumpNumber(),
                    rigId = c.gear.currentRig()?.id,
                    jumpType = s.defaultJumpType.label,
                )
            }
            // Null means the fixes parsed but no jump was found in them; the message reports the
            // count, e.g. "(1200 GPS fixes)".
            if (imported == null) {
                importMessage.value = "No jump found in that track (${samples.size} GPS fixes)"
                return@launch
            }
            val id = c.jumps.insert(imported.jump)
            // Track points carry the jump id returned by insert, so the jump must be stored first
            // and each point copied with that id before addTrack.
            c.jumps.addTrack(imported.points.map { it.copy(jumpId = id) })
            // Cleared only after both writes finish, so an earlier error stays visible if a write
            // fails.
            importMessage.value = null
            onCreated(id)
        }
    }

    /**
     * Create a manual entry with no GPS track. Number, date, drop zone, aircraft, jump type,
     * rig and altitudes are prefilled from settings, the active drop zone and the current rig;
     * the new jump's id is handed to [onCreated].
     */
    fun newManualJump(onCreated: (Long) -> Unit) {
        viewModelScope.launch(CrashGuard.handler) {
            val s = c.settings.current()
            val active = c.dropZones.active()
            val entity = JumpEntity(
                jumpNumber = c.jumps.nextJumpNumber(),
                startedAt = System.currentTimeMillis(),
                dzId = active?.id,
                dzName = active?.name ?: "",
                aircraft = active?.defaultAircraft ?: "",
                jumpType = s.defaultJumpType.label,
                rigId = c.gear.currentRig()?.id,
                exitAltitudeFt = s.exitAltitudeFt,
                deployAltitudeFt = s.deployFt,
                source = "MANUAL",
            )
            onCreated(c.jumps.insert(entity))
        }
    }
}
