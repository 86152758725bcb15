package com.peldafen.sora

import com.peldafen.sora.core.data.Settings

// Inner collector: extracts the field from each emitted Settings value
class SettingsShowInRankingsCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        // Emits once per Settings value; repeated identical flags are passed on, not deduplicated.
        downstream.emit(value.showInRankings)
    }
}
