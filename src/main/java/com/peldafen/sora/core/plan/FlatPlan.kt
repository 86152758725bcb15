package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoPoint

/**
 * A plan flattened for storage: one simplified point list for all legs, the router's height at
 * each point (NaN where it has none) and the [SavedPlan] whose legs index into [points].
 */
class FlatPlan(
    val points: List<GeoPoint>,
    val routerEle: DoubleArray,
    val plan: SavedPlan,
)
