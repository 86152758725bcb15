/*
 * Serializable share settings defaulting to unlisted, winds included and notes left out.
 */
package com.peldafen.sora.core.share

import kotlinx.serialization.Serializable

@Serializable
data class ShareOptions(
    val visibility: String = "unlisted",
    val includeNotes: Boolean = false,
    val includeWinds: Boolean = true,
)
