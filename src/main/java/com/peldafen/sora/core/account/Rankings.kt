/*
 * Serializable leaderboard snapshot in which every field has a default, so decoding tolerates
 * absent keys; it holds the top entries and an optional me value.
 */
package com.peldafen.sora.core.account

import kotlinx.serialization.Serializable

@Serializable
data class Rankings(
        val metric: String = "totalJumps",
        val rankedJumpers: Int = 0,
        val top: List<RankedJumper> = emptyList(),
        val me: MyRank? = null,
        val updatedAt: Long = 0,
)
