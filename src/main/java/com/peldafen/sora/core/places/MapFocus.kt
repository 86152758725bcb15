/*
 * Holds one request for the map to frame points and optionally select a placemark.
 */
package com.peldafen.sora.core.places

import com.peldafen.sora.core.calc.GeoPoint

/**
 * The stamp is part of data-class equality, so two otherwise identical requests are unequal.
 */
data class MapFocus(val points: List<GeoPoint>, val placemarkId: Long? = null, val stamp: Long = System.nanoTime())
