/*
 * Adapts a downstream collector of drop-zone/weather pairs so it accepts bare weather values,
 * attaching the same drop zone to each one.
 */
package com.peldafen.sora.ui.map

import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.WeatherCacheEntity
import kotlinx.coroutines.flow.FlowCollector

class DzPairCollector(
    private val collector: FlowCollector<Pair<DropZoneEntity, WeatherCacheEntity?>>,
    private val dz: DropZoneEntity,
) : FlowCollector<WeatherCacheEntity?> {

    override suspend fun emit(value: WeatherCacheEntity?) {
        collector.emit(dz to value)
    }

}
