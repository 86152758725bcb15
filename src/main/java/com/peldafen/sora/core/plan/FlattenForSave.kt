/*
 * Flattens the draft together with routed legs supplied by the caller, through PlanCodec.
 */
package com.peldafen.sora.core.plan

internal fun PlanState.flattenForSave(legs: List<RoutedLeg>): FlatPlan = PlanCodec.flatten(draft, legs)
