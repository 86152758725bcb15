package com.peldafen.sora.core.places

/** Decode this placemark's point geometry. */
val PlacemarkEntity.points: List<PlacePoint> get() = PlacePointsCodec.decode(pointsJson)
