package com.peldafen.sora.core.account

import kotlinx.serialization.Serializable

/** The signed-in user. */
@Serializable
data class SoraUser(
    val id: Long,
    val name: String = "",
    val email: String = "",
    val picture: String? = null,
    val displayName: String? = null,
    val handle: String? = null,
    val defaultVisibility: String = "unlisted",
    val profileUrl: String? = null,
    val avatar: String? = null,
    val totalJumps: Int = 0,
    val ranked: Boolean = false,
) {
    /** Name to display: explicit display name, else account name, else email. */
    val shownName: String get() = displayName?.takeIf { it.isNotBlank() } ?: name.ifBlank { email }
}
