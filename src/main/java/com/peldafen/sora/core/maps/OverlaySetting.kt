package com.peldafen.sora.core.maps

import kotlinx.serialization.Serializable

/** One enabled overlay of a [MapLayerConfig]: the catalog id of its source and how it is drawn. */
@Serializable
data class OverlaySetting(
    val sourceId: String,
    val look: LayerLook = LayerLook(),
)
