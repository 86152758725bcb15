package com.peldafen.sora.core.tiles

/**
 * template keeps its placeholders so they can be filled in for each tile.
 */
data class SatelliteSource(
    val label: String,
    val attribution: String,
    val template: String, // "{bbox-epsg-3857}" for WMS, "{z} {x} {y}" for WMTS
    val maxZoom: Int,
)
