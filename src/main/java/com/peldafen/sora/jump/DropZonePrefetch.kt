/*
 * Asks the elevation service to prefetch a box around the drop zone; runCatching swallows any
 * exception.
 */
package com.peldafen.sora.jump

import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.geo.ElevationService

internal class DropZonePrefetch(private val service: ElevationService, private val entity: DropZoneEntity) {
    // Prefetches elevation data around the drop zone; failures are ignored.
    suspend operator fun invoke() {
        runCatching {
            // The box extends 0.12 in latitude and 0.14 in longitude each way, so latitude 50.0
            // gives north 50.12 and south 49.88.
            val north = entity.latitude + 0.12
            val south = entity.latitude - 0.12
            val east = entity.longitude + 0.14
            val west = entity.longitude - 0.14
            service.prefetch(north, south, east, west)
        }
    }
}
