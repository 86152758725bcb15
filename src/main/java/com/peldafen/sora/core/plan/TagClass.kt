package com.peldafen.sora.core.plan

/**
 * A tag class with its key, display label and colour.
 */
data class TagClass(
    val key: String,
    val label: String,
    val color: String,
)
