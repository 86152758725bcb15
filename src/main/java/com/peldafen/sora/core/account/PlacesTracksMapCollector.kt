/*
 * Adapts a collector of track summaries to accept stored placemark lists, converting each list
 * item by item with ProfileRepository.trackInfo before forwarding it.
 */
package com.peldafen.sora.core.account

import com.peldafen.sora.core.calc.TrackInfo
import com.peldafen.sora.core.places.PlacemarkEntity
import kotlinx.coroutines.flow.FlowCollector

class PlacesTracksMapCollector(
    private val collector: FlowCollector<List<TrackInfo>>
) : FlowCollector<List<PlacemarkEntity>> {
    /**
     * Order and size are kept, so an empty list is forwarded as empty.
     */
    override suspend fun emit(value: List<PlacemarkEntity>) = collector.emit(value.map(ProfileRepository::trackInfo))
}
