package com.peldafen.sora

import com.peldafen.sora.core.data.Settings

// Maps each emitted Settings value to its showInRankings flag
class SettingsShowInRankingsFlow(
    private val sourceFlow: kotlinx.coroutines.flow.Flow<Settings>
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // Each collect starts a fresh collection of sourceFlow with its own wrapper, so no state
        // is shared.
        sourceFlow.collect(SettingsShowInRankingsCollector(collector))
    }
}
