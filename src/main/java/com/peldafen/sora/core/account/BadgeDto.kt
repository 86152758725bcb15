package com.peldafen.sora.core.account

import kotlinx.serialization.Serializable

/** A serialized badge with the time it was earned. */
@Serializable
data class BadgeDto(val id: String, val title: String, val emoji: String, val earnedAt: Long)
