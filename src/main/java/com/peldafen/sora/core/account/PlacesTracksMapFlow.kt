/*
 * Turns a flow of placemark lists into a flow of track summaries; collecting it collects the
 * source through a PlacesTracksMapCollector around the caller's collector.
 */
package com.peldafen.sora.core.account

import com.peldafen.sora.core.calc.TrackInfo
import com.peldafen.sora.core.places.PlacemarkEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlacesTracksMapFlow(
    private val source: Flow<List<PlacemarkEntity>>
) : Flow<List<TrackInfo>> {
    override suspend fun collect(collector: FlowCollector<List<TrackInfo>>) = source.collect(PlacesTracksMapCollector(collector))
}
