/*
 * Converts each emitted list of saved placemarks into drawable places and emits the converted list
 * to the wrapped downstream collector, one emission per source emission.
 */
package com.peldafen.sora.ui.places

import com.peldafen.sora.core.maps.DrawablePlace
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.points

import kotlinx.coroutines.flow.FlowCollector

internal class PlacesMapCollector(
    private val downstream: FlowCollector<List<DrawablePlace>>,
) : FlowCollector<List<PlacemarkEntity>> {
    override suspend fun emit(value: List<PlacemarkEntity>) {
        // Order is kept; an empty list passes through as empty.
        val drawable =
            value.map { entity ->
                DrawablePlace(
                    entity.id,
                    entity.placeType,
                    entity.name,
                    entity.color,
                    entity.points.map { it.geo },
                )
            }
        downstream.emit(drawable)
    }
}
