package com.peldafen.sora.core.plan

import com.peldafen.sora.core.data.Settings

import kotlinx.coroutines.flow.FlowCollector

// Re-analyzes when the time model or pace changes; only re-layers when just the colouring changes.
internal class SettingsCollector(
    private val s: PlanSession,
) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        // Read old before overwriting; otherwise both sides compare equal and no change ever
        // triggers a refresh.
        val old = s.settings
        s.settings = value
        if (old.planTimeModel != value.planTimeModel || old.planPace != value.planPace) {
            s.analyzeSoon()
        } else if (old.planColorBy != value.planColorBy) {
            s.relayer()
        }
    }
}
