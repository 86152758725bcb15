package com.peldafen.sora.ui.map

import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.MapLayerConfig
import com.peldafen.sora.core.maps.MapSource
import kotlinx.coroutines.flow.FlowCollector

/** One Flow.map stage: pairs the map config with the custom sources, in order. */
internal class MapConfigCollector(
    private val downstream: FlowCollector<Pair<MapLayerConfig, List<MapSource>>>,
) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        // The emit runs in the source's coroutine, so a slow downstream also holds back the
        // settings source.
        downstream.emit(value.mapConfig to value.customSources)
    }
}
