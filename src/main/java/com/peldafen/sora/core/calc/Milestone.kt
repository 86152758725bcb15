package com.peldafen.sora.core.calc

/** A progression milestone. */
data class Milestone(
    val id: String,
    val title: String,
    val jumpsRequired: Int?,
    val detail: String,
)
