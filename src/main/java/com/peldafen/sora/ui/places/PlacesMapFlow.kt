package com.peldafen.sora.ui.places

import com.peldafen.sora.core.maps.DrawablePlace
import com.peldafen.sora.core.places.PlacemarkEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the collected saved-places flow to the [DrawablePlace]s the map
 * draws from.
 */
internal class PlacesMapFlow(
    private val source: Flow<List<PlacemarkEntity>>,
) : Flow<List<DrawablePlace>> {
    /**
     * Each collect call collects source anew, converting and forwarding every emitted list in
     * order.
     */
    override suspend fun collect(collector: FlowCollector<List<DrawablePlace>>) {
        source.collect(PlacesMapCollector(collector))
    }
}
