/*
 * Sums the legs' point-to-point distances to pick a sample spacing, densifies the legs, then
 * fetches elevations for the dense points and passes both to the analyzer. A null or failed
 * elevation lookup becomes all-NaN values, so the analysis still runs.
 */
package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.net.Connectivity

import java.util.concurrent.CancellationException

internal suspend fun analyzeRoute(
    legs: List<RoutedLeg>,
    s: PlanSession,
    opt: AnalyzeOptions,
): RouteAnalysis {
    var total = 0.0
    for (leg in legs) {
        var legTotal = 0.0
        for (i in 1 until leg.size) legTotal += GeoMath.distanceM(leg.lat[i - 1], leg.lon[i - 1], leg.lat[i], leg.lon[i])
        total += legTotal
    }
    val dense = RouteAnalyzer.densify(legs, RouteAnalyzer.spacingFor(total))
    val ele: DoubleArray = try {
        s.c.elevation.profile(dense.lat, dense.lon, Connectivity.isOnline(s.app)) ?: DoubleArray(dense.n) { Double.NaN }
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        DoubleArray(dense.n) { Double.NaN } // elevation unknown
    }
    return RouteAnalyzer.analyze(dense, ele, opt)
}
