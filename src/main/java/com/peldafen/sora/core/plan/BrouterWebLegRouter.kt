/*
 * Implements LegRouter by passing each leg's endpoints and profile straight to the session's
 * brouterWeb.
 */
package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoPoint

internal class BrouterWebLegRouter(
    private val s: PlanSession,
) : LegRouter {
    override suspend fun route(
        from: GeoPoint,
        to: GeoPoint,
        profile: PlanProfile,
    ): RoutedLeg = s.brouterWeb.route(from, to, profile)
}
