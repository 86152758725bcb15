/*
 * Turns a path from OnlineGeo into a RoutedLeg: points become parallel latitude and longitude
 * arrays, elevation stays NaN, one run spans index 0 to the last point, and router time is kept
 * only when the duration is positive.
 */
@file:JvmName("RouteEngineKt")

package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.geo.OnlineGeo
import java.util.concurrent.CancellationException

/** Adapts [OnlineGeo]'s OSRM routing to [LegRouter]; failures become typed
 *  [RoutingException]s. */
fun osrmRouter(geo: OnlineGeo): LegRouter =
    object : LegRouter {
        override suspend fun route(
            from: GeoPoint,
            to: GeoPoint,
            profile: PlanProfile,
        ): RoutedLeg {
            val path =
                try {
                    geo.route(from, to, profile.osrm)
                } catch (e: CancellationException) {
                    // Rethrown before the general Exception catch, so coroutine cancellation is
                    // not reported as an unavailable server.
                    throw e
                } catch (e: IllegalStateException) {
                    // Only IllegalStateException becomes NO_ROUTE and keeps its message; every
                    // other exception becomes UNAVAILABLE.
                    throw RoutingException(RoutingException.Kind.NO_ROUTE, e.message ?: "No route found")
                } catch (e: Exception) {
                    throw RoutingException(RoutingException.Kind.UNAVAILABLE, "No connection to the routing server")
                }
            val n = path.points.size
            return RoutedLeg(
                engine = Engine.OSRM,
                lat = DoubleArray(n) { path.points[it].lat },
                lon = DoubleArray(n) { path.points[it].lon },
                ele = DoubleArray(n) { Double.NaN },
                runs = listOf(TagRun(0, n - 1)),
                tags = emptyList(),
                routerTimeS = path.durationS.takeIf { it > 0.0 },
            )
        }
    }
