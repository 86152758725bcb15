package com.peldafen.sora.core.geo

import com.peldafen.sora.core.calc.GeoPoint

/** A point→point routed path: road/trail polyline + its distance (m) and duration (s). */
data class RoutedPath(val points: List<GeoPoint>, val distanceM: Double, val durationS: Double)
