package com.peldafen.sora.core.maps

import kotlinx.serialization.Serializable

/**
 * A user's map composition: the base layer plus zero or more overlays, each
 * with their own visual treatment.
 *
 * `overlays` is an ordered slot list.
 */
@Serializable
data class MapLayerConfig(
    val baseId: String = "ofm-liberty",
    val baseLook: LayerLook = LayerLook(),
    val overlays: List<OverlaySetting> = emptyList(),
    /** Terrain hillshade. */
    val hillshade: Boolean = false,
    val hillshadeExaggeration: Float = 0.45f,
)
