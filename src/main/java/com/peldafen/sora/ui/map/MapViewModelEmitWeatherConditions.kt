/*
 * Forwards a drop zone's weather state to a collector. With no drop zone it emits one null pair;
 * otherwise it relays conditionsFlow, built from the zone's observed weather cache.
 */
package com.peldafen.sora.ui.map

import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.WeatherCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun MapViewModel.emitWeatherConditions(col: FlowCollector<Pair<DropZoneEntity?, WeatherCacheEntity?>>, dz: DropZoneEntity?) {
    val weather: Flow<Pair<DropZoneEntity?, WeatherCacheEntity?>> =
        if (dz == null) flowOf(null to null)
        else conditionsFlow(c.conditions.observeCache(dz.id), dz)
    col.emitAll(weather)
}
