package com.peldafen.sora.core.places

import com.peldafen.sora.core.calc.GeoPoint
import kotlinx.serialization.Serializable

/** Obiettivo corrente di navigazione. */
@Serializable
data class NavTarget(
    val name: String,
    val point: GeoPoint,
    /** Percorso da seguire; vuoto = guida in linea d'aria. */
    val path: List<GeoPoint> = emptyList(),
    val placemarkId: Long? = null,
)
