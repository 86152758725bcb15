/*
 * Forwards a drop zone's landing areas to a flow collector, and emits a single empty list when no
 * drop zone is given.
 */
package com.peldafen.sora.ui.map

import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.LandingAreaEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun MapViewModel.emitDropZoneAreas(col: FlowCollector<List<LandingAreaEntity>>, dz: DropZoneEntity?) {
    val tracks: Flow<List<LandingAreaEntity>> = dz?.let { c.dropZones.observeAreas(it.id) }
        ?: flowOf(emptyList())
    // emitAll collects the chosen flow into col and suspends until that flow completes.
    col.emitAll(tracks)
}
