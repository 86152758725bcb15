package com.peldafen.sora.core.account

import kotlinx.serialization.Serializable

/** An account token together with its expiry time and user. */
@Serializable
data class Account(val token: String, val expiresAt: Long, val user: SoraUser)
