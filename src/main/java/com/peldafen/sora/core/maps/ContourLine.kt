package com.peldafen.sora.core.maps

/** Contour line at [level], given as a list of coordinate pairs. */
data class ContourLine(val level: Double, val points: List<Pair<Double, Double>>)
