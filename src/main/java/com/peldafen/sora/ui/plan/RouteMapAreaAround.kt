package com.peldafen.sora.ui.plan

import com.peldafen.sora.core.maps.RouteMapArea
import com.peldafen.sora.core.plan.RouteAnalysis

/**
 * Computes the map-download area around the track of [analysis].
 */
internal suspend fun routeMapAreaAround(
    analysis: RouteAnalysis,
    bufferM: Double,
    maxZoom: Int,
): RouteMapArea? = RouteMapArea.of(
    analysis.track.lat,
    analysis.track.lon,
    bufferM,
    maxZoom,
)
