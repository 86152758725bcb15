/*
 * Turns a settings stream into map config and custom source pairs by collecting the source through
 * a MapConfigCollector that wraps each downstream collector.
 */
package com.peldafen.sora.ui.map

import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.MapLayerConfig
import com.peldafen.sora.core.maps.MapSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow.map { it.mapConfig to it.customSources }: one pair per settings value, in order. */
internal class MapConfigFlow(
    private val source: Flow<Settings>,
) : Flow<Pair<MapLayerConfig, List<MapSource>>> {
    override suspend fun collect(collector: FlowCollector<Pair<MapLayerConfig, List<MapSource>>>) {
        // Each collect call starts a fresh collection of the source, so upstream work repeats for
        // every collector.
        source.collect(MapConfigCollector(collector))
    }
}
