/*
 * Asks the elevation store to prefetch data for one bounding box. Any failure is discarded without
 * being reported.
 */
package com.peldafen.sora.ui.map

class ElevationPrefetcher(
    private val model: MapViewModel,
    private val north: Double,
    private val south: Double,
    private val east: Double,
    private val west: Double,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun execute() {
        runCatching { model.c.elevation.prefetch(north, south, east, west) }
    }

}
