/*
 * Holds one rig's state, keyed for its whole life by the rigId given at construction. Four observe
 * flows from c.gear become StateFlows with starting values. Each write method launches one c.gear
 * call on viewModelScope with CrashGuard.handler and returns that Job, so a caller can join or
 * cancel it.
 */
package com.peldafen.sora.ui.gear

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.ComponentEntity
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.data.RuleWithStatus
import com.peldafen.sora.core.data.ServiceKind
import com.peldafen.sora.core.data.ServiceRuleEntity
import com.peldafen.sora.util.CrashGuard
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class RigDetailViewModel(private val c: AppContainer, private val rigId: Long) : ViewModel() {
    /**
     * Started eagerly rather than WhileSubscribed, so rig.value keeps updating for delete even
     * when no screen collects it. It is null until the first emission.
     */
    val rig: StateFlow<RigEntity?> = c.gear.observeRig(rigId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * This flow and the two below stop 5 seconds after their last collector leaves, so a read of
     * their value after that can be stale.
     */
    val components: StateFlow<List<ComponentEntity>> = c.gear.observeComponents(rigId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val rules: StateFlow<List<RuleWithStatus>> = c.gear.observeRuleStatuses(rigId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val jumpCount: StateFlow<Int> = c.gear.observeJumpCount(rigId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    fun save(rig: RigEntity): Job = viewModelScope.launch(CrashGuard.handler) { c.gear.updateRig(rig) }
    fun setActive(): Job = viewModelScope.launch(CrashGuard.handler) { c.gear.setActive(rigId) }
    /**
     * If rig has not emitted yet, nothing is deleted but onDone still runs. If deleteRig throws,
     * onDone is skipped.
     */
    fun delete(onDone: () -> Unit): Job = viewModelScope.launch(CrashGuard.handler) {
        rig.value?.let { c.gear.deleteRig(it) }
        onDone()
    }

    // Components
    fun addComponent(name: String, serial: String, made: String): Job = viewModelScope.launch(CrashGuard.handler) {
        // made is stored unchanged as manufactured, with no parsing or checking here.
        c.gear.addComponent(ComponentEntity(rigId = rigId, name = name, serial = serial, manufactured = made))
    }
    fun deleteComponent(component: ComponentEntity): Job = viewModelScope.launch(CrashGuard.handler) { c.gear.deleteComponent(component) }

    // Service rules
    fun addRule(label: String, kind: ServiceKind, interval: Int): Job = viewModelScope.launch(CrashGuard.handler) {
        // A new rule counts as serviced now, at the current jump count, which reads 0 until
        // jumpCount has emitted. kind stores the enum name, so renaming a ServiceKind constant
        // changes what is saved.
        c.gear.addRule(
            ServiceRuleEntity(
                rigId = rigId, label = label, kind = kind.name,
                interval = interval, lastServiceJumpCount = jumpCount.value,
                lastServiceDate = System.currentTimeMillis()
            )
        )
    }
    fun markServiced(rule: ServiceRuleEntity): Job = viewModelScope.launch(CrashGuard.handler) { c.gear.markServiced(rule) }
    fun deleteRule(rule: ServiceRuleEntity): Job = viewModelScope.launch(CrashGuard.handler) { c.gear.deleteRule(rule) }
}
