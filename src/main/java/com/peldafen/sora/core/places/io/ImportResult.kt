/*
 * Holds one import's name, parsed places, overlays and warning messages.
 */
package com.peldafen.sora.core.places.io

data class ImportResult(
    val name: String,
    val places: List<ParsedPlace>,
    val overlays: List<ParsedOverlay> = emptyList(),
    val warnings: List<String> = emptyList(),
)
