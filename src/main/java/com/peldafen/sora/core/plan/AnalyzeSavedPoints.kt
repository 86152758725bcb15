/*
 * Returns the placemark's points unchanged, with a result type that allows null.
 */
package com.peldafen.sora.core.plan

import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.points

internal fun analyzeSavedPoints(p: PlacemarkEntity): List<PlacePoint>? = p.points
