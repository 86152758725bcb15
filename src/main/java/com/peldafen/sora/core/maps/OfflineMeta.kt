package com.peldafen.sora.core.maps

import kotlinx.serialization.Serializable

/**
 * What an offline region was downloaded as, stored as the region's metadata: its name, the label of
 * the sources it holds, the [tag] naming its frozen style copy, when it was made, its box and zooms.
 */
@Serializable
data class OfflineMeta(
    val name: String,
    val sourcesLabel: String,
    val tag: String,
    val createdAt: Long,
    val north: Double,
    val south: Double,
    val east: Double,
    val west: Double,
    val minZoom: Int,
    val maxZoom: Int,
)
