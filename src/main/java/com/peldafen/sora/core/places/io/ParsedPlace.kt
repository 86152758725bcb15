package com.peldafen.sora.core.places.io

import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType

/** A place as read by an importer. */
data class ParsedPlace(
    val type: PlaceType,
    val name: String,
    val points: List<PlacePoint>,
    val description: String = "",
    val color: String? = null,
    val photo: String? = null,
)
