package com.peldafen.sora.core.maps

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.places.PlaceType

/** A place prepared for drawing on the map. */
data class DrawablePlace(
    val id: Long,
    val type: PlaceType,
    val name: String,
    val color: String,      // hex colour string, e.g. "#1565C0"
    val points: List<GeoPoint>,
)
