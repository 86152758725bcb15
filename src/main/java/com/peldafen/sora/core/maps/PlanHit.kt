package com.peldafen.sora.core.maps

/** What a tap on the plan hit: a point (by index) or a route leg. */
sealed interface PlanHit {
    /**
     * Neither Int is bounds-checked here against a plan's size.
     */
    data class Point(val index: Int) : PlanHit
    data class Route(val leg: Int) : PlanHit
}
