/*
 * Routing mode per leg; LegKey keeps the profile only for AUTO.
 */
package com.peldafen.sora.core.plan

import kotlinx.serialization.Serializable

@Serializable
enum class LegMode { AUTO, STRAIGHT, FIXED }
