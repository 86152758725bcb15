/*
 * Holds a serializable map view snapshot: layer config, orientation, grid and contour toggles, an
 * optional camera position, and per-folder boolean flags.
 */
package com.peldafen.sora.ui.map

import com.peldafen.sora.core.maps.MapLayerConfig
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills in the declared defaults when input omits showContours, the camera
 * fields or folders.
 */
@Serializable
data class Workspace(
    val mapConfig: MapLayerConfig,
    val orientation: String,
    val showGrid: Boolean,
    val showContours: Boolean = false,
    val lat: Double? = null,
    val lon: Double? = null,
    val zoom: Double? = null,
    val bearing: Double? = null,
    val folders: Map<String, Boolean> = emptyMap()
)
