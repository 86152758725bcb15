/*
 * Holds one map tile source as a serializable value with its id, URL, attribution and display
 * fields.
 */
package com.peldafen.sora.core.maps

import kotlinx.serialization.Serializable

/**
 * Defaults give zoom 0 to 19 and 256-pixel tiles, and kotlinx.serialization lets decoded input
 * omit any property that has a default.
 */
@Serializable
data class MapSource(
    val id: String,
    val name: String,
    val kind: SourceKind,
    val url: String,
    val attribution: String,
    val minZoom: Int = 0,
    val maxZoom: Int = 19,
    val tileSize: Int = 256,
    val overlay: Boolean = false,
    val offlineAllowed: Boolean = false,
    val region: String = "World",
    val category: String = "Map",
    val custom: Boolean = false,
)
