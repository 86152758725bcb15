package com.peldafen.sora.ui.map

import com.peldafen.sora.core.data.DropZoneEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun MapViewModel.emitDropZoneAreas(col: FlowCollector<Any?>, dz: DropZoneEntity?) {
    // With no drop zone, one empty list is emitted so collectors still get a value.
    val tracks: Flow<List<*>> = dz?.let { c.dropZones.observeAreas(it.id) }
        ?: flowOf(emptyList<Any?>())
    col.emitAll(tracks)
}
