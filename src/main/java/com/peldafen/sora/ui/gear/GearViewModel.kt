/*
 * Builds a live list of rig summaries and creates new rigs with default service rules. Each rig's
 * jump count and rule statuses are watched separately and merged into one list, which is rebuilt
 * whenever the rig list itself changes.
 */
package com.peldafen.sora.ui.gear

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.data.ServiceRuleEntity
import com.peldafen.sora.util.CrashGuard
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class GearViewModel(private val c: AppContainer) : ViewModel() {
    /**
     * Stays shared while collected and keeps running 5 seconds after the last collector leaves; it
     * starts as an empty list.
     */
    val rigs: StateFlow<List<RigSummary>> =
        c.gear.observeRigs()
            .flatMapLatest { rigs ->
                if (rigs.isEmpty()) {
                    // Combining an empty list of flows would emit nothing, so an explicit empty
                    // list is emitted instead.
                    kotlinx.coroutines.flow.flowOf(emptyList<RigSummary>())
                } else {
                    // Each summary carries the status with the smallest remaining value, or null
                    // when the rig has no rules.
                    combine(rigs.map { rig ->
                        combine(
                            c.gear.observeJumpCount(rig.id),
                            c.gear.observeRuleStatuses(rig.id),
                        ) { jumps, statuses ->
                            RigSummary(rig, jumps, statuses.minByOrNull { it.status.remaining })
                        }
                    }) { it.toList() }
                }
            }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun addRig(name: String, mainSize: Int, onCreated: (Long) -> Unit) {
        viewModelScope.launch(CrashGuard.handler) {
            val id = c.gear.insertRig(RigEntity(name = name.ifBlank { "My rig" }, mainSizeSqft = mainSize))
            // Only the day-based rule gets a last service date, set to now.
            c.gear.addRule(ServiceRuleEntity(rigId = id, label = "Reserve repack", kind = "DAYS", interval = 180, lastServiceDate = System.currentTimeMillis()))
            c.gear.addRule(ServiceRuleEntity(rigId = id, label = "Main lineset", kind = "JUMPS", interval = 500))
            c.gear.addRule(ServiceRuleEntity(rigId = id, label = "Closing loop", kind = "JUMPS", interval = 100))
            // Runs only after the rig and all three rules have been inserted. If any insert
            // throws, the coroutine stops and this is never called.
            onCreated(id)
        }
    }
}
