package com.peldafen.sora.core.account

import kotlinx.serialization.Serializable

/**
 * The user's position in the rankings together with the total number of jumps
 * counted for them.
 */
@Serializable
data class MyRank(val rank: Int, val totalJumps: Int)
