/*
 * Serializable leaderboard entry holding a jumper's rank, name, jump total, optional handle and
 * avatar, and a current-user flag.
 */
package com.peldafen.sora.core.account

import kotlinx.serialization.Serializable

@Serializable
data class RankedJumper(
        val rank: Int,
        val name: String,
        val handle: String? = null,
        val avatar: String? = null,
        val totalJumps: Int,
        val me: Boolean = false,
)
