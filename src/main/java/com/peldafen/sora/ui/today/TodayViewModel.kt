package com.peldafen.sora.ui.today

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.weather.ConditionsRepository
import com.peldafen.sora.core.weather.DzConditions
import com.peldafen.sora.core.weather.WeatherModel
import com.peldafen.sora.util.CrashGuard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs the Today screen. Observes the active DZ and its cached conditions,
 * deriving a fresh [DzConditions] from the cache plus the current settings —
 * so the hero re-evaluates when settings change or the minute ticks, without
 * re-fetching.
 *
 * The derivation ([ConditionsRepository.build]) runs off the main thread via
 * [flowOn].
 */
class TodayViewModel(private val c: AppContainer) : ViewModel() {

    /** All drop zones, for the DZ strip. */
    val dropZones: StateFlow<List<DropZoneEntity>> = c.dropZones.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The active DZ — the hero renders this one's derived read. */
    val activeDz: StateFlow<DropZoneEntity?> = c.dropZones.observeActive()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Wall-clock minute ticker. [combine] re-emits whenever this ticks,
     * recomputing "now" from the system clock.
     */
    private val minuteTicker: Flow<Long> = flow {
        // Emits once immediately because combine waits for every source; later ticks come 60 s
        // after that first emit, not on minute boundaries.
        while (true) {
            emit(System.currentTimeMillis())
            delay(60_000)
        }
    }

    /** Fresh hero: combine(active DZ, its cache, settings, minute tick). Null until data lands. */
    val conditions: StateFlow<DzConditions?> =
        combine(
            c.dropZones.observeActive().flatMapLatest { dz ->
                if (dz == null) flowOf(null to null)
                else combine(flowOf(dz), c.conditions.observeCache(dz.id)) { d, k -> d to k }
            },
            c.settings.settings,
            minuteTicker,
        ) { (dz, cache), settings, nowMillis ->
            if (dz != null && cache != null) ConditionsRepository.build(dz, cache, settings, nowMillis)
            else null
        }
            // Do the derivation off the main thread (see class doc).
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val refreshing = MutableStateFlow(false)

    /**
     * Cleared only by refresh(); selectDz and setModel never reset it.
     */
    val error = MutableStateFlow<String?>(null)

    init {
        // If the cached forecast is missing, stale (>1h) or from another model,
        // pull fresh data once on open.
        viewModelScope.launch(CrashGuard.handler) {
            val dz = c.dropZones.active() ?: return@launch
            val cached = c.conditions.cached(dz.id)
            val model = c.settings.current().weatherModel
            // 3_600_000 ms is one hour. A cache fetched under a different model id also counts as
            // stale.
            if (cached == null ||
                System.currentTimeMillis() - cached.fetchedAt > 3_600_000L ||
                cached.model != model.id
            ) {
                refresh()
            }
        }
    }

    /** Re-fetch the active DZ and re-derive (pull-to-refresh). */
    fun refresh() {
        // Ignores the call while refreshing is true; selectDz and setModel set the same flag.
        if (refreshing.value) return
        viewModelScope.launch(CrashGuard.handler) {
            val dz = c.dropZones.active() ?: return@launch
            // Set only once an active DZ exists, so with none the flag stays false.
            refreshing.value = true
            error.value = null
            val model = c.settings.current().weatherModel
            if (!c.conditions.refresh(dz, model)) {
                // The hero keeps deriving from the existing cache, so only this message signals
                // the failure.
                error.value = "Couldn't update — showing the last saved forecast."
            }
            refreshing.value = false
        }
    }

    /** Switch the active DZ; fetch if it has no cache yet. */
    fun selectDz(id: Long) {
        viewModelScope.launch(CrashGuard.handler) {
            // Set before the lookup, so the hero follows observeActive even if get returns null
            // here.
            c.dropZones.setActive(id)
            val dz = c.dropZones.get(id) ?: return@launch
            if (c.conditions.cached(id) == null) {
                refreshing.value = true
                val model = c.settings.current().weatherModel
                // The result is ignored, so a failed fetch sets no error and the hero stays null
                // until a cache exists.
                c.conditions.refresh(dz, model)
                refreshing.value = false
            }
        }
    }

    /** Change the weather model and re-fetch the active DZ. */
    fun setModel(model: WeatherModel) {
        viewModelScope.launch(CrashGuard.handler) {
            // Saved before fetching, so the hero re-derives with the new model even when the fetch
            // fails.
            c.settings.update { it.copy(weatherModel = model) }
            val dz = c.dropZones.active() ?: return@launch
            refreshing.value = true
            if (!c.conditions.refresh(dz, model)) {
                error.value = "Couldn't load ${model.label}."
            }
            refreshing.value = false
        }
    }

    /** The current settings. */
    suspend fun settings(): Settings = c.settings.settings.first()
}
