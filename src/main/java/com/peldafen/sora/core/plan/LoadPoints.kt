/*
 * Returns the placemark's points unchanged, with a result type that does not allow null.
 */
package com.peldafen.sora.core.plan

import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.points

internal fun loadPoints(p: PlacemarkEntity): List<PlacePoint> = p.points
