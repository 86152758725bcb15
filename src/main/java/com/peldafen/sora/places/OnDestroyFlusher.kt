/*
 * Runs a single forced flush on the service.
 */
package com.peldafen.sora.places

class OnDestroyFlusher(
    private val service: TrackRecorderService,
) {
    suspend fun run() {
        service.flush(force = true)
    }
}
