/*
 * Builds a raster map source from user-entered fields and appends it to the custom source list in
 * the view model's settings store.
 */
package com.peldafen.sora.ui.map

import com.peldafen.sora.core.maps.MapSource
import com.peldafen.sora.core.maps.SourceKind

class AddCustomSourceJob(
    private val name: String,
    private val template: String,
    private val maxZoom: Int,
    private val overlay: Boolean,
    private val offlineAllowed: Boolean,
    private val model: MapViewModel,
) {
    suspend fun execute() {
        // A blank name falls back to a default label, and maxZoom is clamped to 1..22, so 30
        // becomes 22 and 0 becomes 1. The id is the current millisecond.
        val src = MapSource(
            id = "custom-" + System.currentTimeMillis(),
            name = name.ifBlank { "Custom map" },
            kind = SourceKind.RASTER,
            url = template.trim(),
            attribution = "$name (user-defined)",
            maxZoom = maxZoom.coerceIn(1, 22),
            overlay = overlay,
            offlineAllowed = offlineAllowed,
            category = "Custom",
        )
        model.c.settings.update { s -> s.copy(customSources = s.customSources + src) }
    }

}
