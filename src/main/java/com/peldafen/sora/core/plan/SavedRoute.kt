package com.peldafen.sora.core.plan

/**
 * A saved route: its placemark id, name, plan draft, routed legs and analysis.
 */
class SavedRoute(
    val placemarkId: Long,
    val name: String,
    val draft: PlanDraft,
    val legs: List<RoutedLeg>,
    val analysis: RouteAnalysis,
    val planned: Boolean,
)
