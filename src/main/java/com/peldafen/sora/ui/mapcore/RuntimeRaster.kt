/*
 * Describes a runtime raster layer: tile template, maximum zoom, opacity and tile size.
 */
package com.peldafen.sora.ui.mapcore

data class RuntimeRaster(
    val template: String,
    val maxZoom: Int,
    val opacity: Float,
    val tileSize: Int = 256,
)
