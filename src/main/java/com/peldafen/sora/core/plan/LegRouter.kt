/*
 * Suspending contract that routes one leg between two points under a profile.
 */
package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoPoint

interface LegRouter {
    suspend fun route(from: GeoPoint, to: GeoPoint, profile: PlanProfile): RoutedLeg
}
