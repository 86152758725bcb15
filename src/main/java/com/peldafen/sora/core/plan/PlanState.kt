package com.peldafen.sora.core.plan

import com.peldafen.sora.core.maps.PlanLayersJson

/** Route-planning state. */
data class PlanState(
    val visible: Boolean = false,      // Plan mode active
    val draft: PlanDraft = PlanDraft(),
    val legs: List<LegState> = emptyList(),
    val analysis: RouteAnalysis? = null, // combined route analysis
    val analyzing: Boolean = false,      // combined analysis still loading
    val layers: PlanLayersJson = PlanLayersJson.EMPTY,
    val selected: Int? = null,         // selected waypoint index
    val drawMode: LegMode = LegMode.AUTO,
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val message: String? = null,       // transient notice
    val dirty: Boolean = false,        // unsaved changes exist
) {
    /**
     * True while any leg is not DONE; an empty leg list counts as not routing.
     */
    val routing: Boolean get() = legs.any { it.status != LegStatus.DONE }
    /** Any route work running (a leg not done yet OR the combined analysis still loading). */
    val busy: Boolean get() = routing || analyzing
    /** Routed legs, index-aligned to the leg states (null where a leg has no route). */
    val routedLegs: List<RoutedLeg?> get() = legs.map { it.leg }
    /**
     * Needs at least two anchors, one state per draft leg, and every leg DONE with a route
     * attached. A DONE leg whose route is null still leaves the plan incomplete.
     */
    val complete: Boolean get() = draft.anchors.size >= 2 && legs.size == draft.legCount &&
        legs.all { it.status == LegStatus.DONE && it.leg != null }
    /** Which engines produced the shown legs. */
    val enginesUsed: Set<Engine> get() = legs.mapNotNull { it.leg?.engine }.toSet()
    /** Combined attribution across the engines in use; null when none. */
    val attribution: String?
        get() = listOfNotNull(
            if (Engine.BROUTER_APP in enginesUsed) "Routes: BRouter app (offline), © OpenStreetMap contributors" else null,
            if (Engine.BROUTER_WEB in enginesUsed) "Routes: BRouter (brouter.de), © OpenStreetMap contributors" else null,
            if (Engine.OSRM in enginesUsed) "Routes © OpenStreetMap contributors, OSRM (FOSSGIS)" else null,
        ).joinToString(" · ").takeIf { it.isNotBlank() }
}
