package com.peldafen.sora.ui.map

import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.OsmHazardEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the drop zone's hazards, or an empty list when no drop zone is known. */
internal suspend fun FlowCollector<List<OsmHazardEntity>>.emitDropZoneHazards(dropZone: DropZoneEntity?, model: MapViewModel) {
    // Without a drop zone, one empty list is emitted and completes, so collectors still receive a
    // value.
    val hazards = if (dropZone == null) flowOf(emptyList()) else model.c.geo.observeHazards(dropZone.id)
    emitAll(hazards)
}
