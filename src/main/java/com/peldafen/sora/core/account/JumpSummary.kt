/*
 * Holds one jump's listing details as an immutable serializable record; every field except id and
 * url has a default, so input missing those keys still decodes.
 */
package com.peldafen.sora.core.account

import kotlinx.serialization.Serializable

/**
 * An absent visibility decodes as "unlisted", and absent counts and timestamps decode as zero.
 */
@Serializable
data class JumpSummary(
    val id: String,
    val url: String,
    val visibility: String = "unlisted",
    val title: String = "",
    val startedAt: Long = 0,
    val dzName: String? = null,
    val exitAltM: Double? = null,
    val freefallS: Int? = null,
    val views: Int = 0,
    val hasImage: Boolean = false,
    val imageUrl: String? = null,
    val updatedAt: Long = 0,
)
