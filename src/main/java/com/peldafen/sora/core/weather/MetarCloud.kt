package com.peldafen.sora.core.weather

import kotlinx.serialization.Serializable

/** A reported cloud layer: its coverage and base height. */
@Serializable
data class MetarCloud(val cover: String? = null, val base: Int? = null)
