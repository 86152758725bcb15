package com.peldafen.sora.core.maps

/** A built map style: its [uri], the [base] source, whether that base is available, and its attribution. */
data class BuiltStyle(
    val uri: String,
    val base: MapSource,
    val baseAvailable: Boolean,
    val attribution: String,
)
