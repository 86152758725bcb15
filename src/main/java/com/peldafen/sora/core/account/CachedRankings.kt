package com.peldafen.sora.core.account

import kotlinx.serialization.Serializable

/** The locally cached rankings payload plus when it was fetched. */
@Serializable
data class CachedRankings(val rankings: Rankings, val fetchedAt: Long)
