/*
 * Wraps a weather flow so that each emitted cache entry, null included, is paired with one fixed
 * drop zone.
 */
package com.peldafen.sora.ui.map

import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.WeatherCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DzConditionsFlow(
    private val source: Flow<WeatherCacheEntity?>,
    private val dz: DropZoneEntity,
) : Flow<Pair<DropZoneEntity, WeatherCacheEntity?>> {

    override suspend fun collect(collector: FlowCollector<Pair<DropZoneEntity, WeatherCacheEntity?>>) {
        // Each collect subscribes to source anew, and no values are shared between collectors.
        source.collect(DzPairCollector(collector, dz))
    }

}
