package com.peldafen.sora.core.account

import kotlinx.serialization.Serializable

/** Jump totals plus, when ranked, the user's rank. */
@Serializable
data class StatsResult(
    val totalJumps: Int,
    val ranked: Boolean,
    val rank: MyRank? = null,
    val rankedJumpers: Int = 0,
)
