package com.peldafen.sora.core.places

import com.peldafen.sora.core.places.io.ParsedPlace

/** Convenience: turn an entity into a ParsedPlace. */
fun PlacemarkEntity.toParsed(): ParsedPlace =
    ParsedPlace(placeType, name, points, description, color)
