package com.peldafen.sora.core.plan

import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.getPoints

/**
 * Same lookup as analyzeSavedPoints, but with a non-null return type.
 */
private fun loadPoints(p: PlacemarkEntity): List<PlacePoint> = p.getPoints()
