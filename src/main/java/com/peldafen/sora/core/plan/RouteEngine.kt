package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import java.util.concurrent.CancellationException

/** Routes legs through the available engines in slot order and owns the leg
 *  cache. */
class RouteEngine(
    private val slots: List<RouterSlot>,
) {
    val cache = LegCache(64)

    /** Routes one leg, answering from the cache when possible. Only legs
     *  without a degraded-mode note are cached. */
    suspend fun route(
        key: LegKey,
        from: Anchor,
        to: Anchor,
    ): RoutedLeg {
        // A cache hit is returned without looking at from/to, so the key alone must pin down the
        // leg's endpoints.
        cache[key]?.let { return it }

        val leg =
            when (key.mode) {
                LegMode.STRAIGHT, LegMode.FIXED ->
                    RoutedLeg.straight(from.geo, to.geo)
                LegMode.AUTO ->
                    routeAuto(from.geo, to.geo, key.profile ?: PlanProfile.HIKING).leg
            }
        // Degraded-mode legs (carrying a note) are not cached.
        if (leg.note == null) cache[key] = leg
        return leg
    }

    /** Tries each available engine in slot order. Every failure is noted
     *  verbatim; when no engine answers, the leg falls back to a straight
     *  segment. */
    suspend fun routeAuto(
        from: GeoPoint,
        to: GeoPoint,
        profile: PlanProfile,
    ): EngineResult {
        val failures = mutableListOf<String>()
        for (slot in slots) {
            // If available() throws, the slot is treated as unavailable and skipped without adding
            // a failure entry.
            if (!runCatching { slot.available() }.getOrDefault(false)) continue
            try {
                val leg = slot.router.route(from, to, profile)
                // A leg with fewer than two points can't be re-anchored. It is noted, and the next
                // slot is tried.
                if (leg.size < 2) {
                    failures += "${slot.engine.label}: no route"
                    continue
                }
                // Re-anchor the engine answer onto the requested endpoints.
                return EngineResult(withConnectors(leg, from, to), failures)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it stops the loop instead of being noted as a
                // failure and trying the next slot.
                throw e
            } catch (e: Exception) {
                failures += "${slot.engine.label}: ${e.message ?: "failed"}"
            }
        }
        // Drops the "label: " prefix, so "X: no route" gives "no route". If no slot was available,
        // there are no failures and the reason is "offline".
        val reason = failures.lastOrNull()?.substringAfter(": ") ?: "offline"
        return EngineResult(
            RoutedLeg.straight(from, to, Engine.STRAIGHT, "Routing unavailable ($reason) — straight line"),
            failures,
        )
    }

    companion object {
        /** Engine legs whose ends lie farther than this from the requested
         *  points get connector segments. */
        const val CONNECT_M = 25.0

        /** Re-anchors an engine leg onto the requested positions with
         *  explicit connector segments at each end that is too far away. */
        fun withConnectors(
            leg: RoutedLeg,
            from: GeoPoint,
            to: GeoPoint,
        ): RoutedLeg {
            val connectStart = GeoMath.distanceM(from, leg.point(0)) > CONNECT_M
            val connectEnd = GeoMath.distanceM(to, leg.point(leg.size - 1)) > CONNECT_M
            if (!connectStart && !connectEnd) return leg
            // pad is 0 to 2. A 10-point leg with both ends too far away becomes 12 points.
            val pad = (if (connectStart) 1 else 0) + if (connectEnd) 1 else 0
            val n = leg.size + pad
            val nLat = DoubleArray(n)
            val nLon = DoubleArray(n)
            // Connector endpoints keep NaN elevation because the requested points carry none.
            val nEle = DoubleArray(n) { Double.NaN }
            if (connectStart) {
                nLat[0] = from.lat
                nLon[0] = from.lon
            }
            for (i in 0 until leg.size) {
                nLat[i + (if (connectStart) 1 else 0)] = leg.lat[i]
                nLon[i + (if (connectStart) 1 else 0)] = leg.lon[i]
                nEle[i + (if (connectStart) 1 else 0)] = leg.ele[i]
            }
            if (connectEnd) {
                nLat[n - 1] = to.lat
                nLon[n - 1] = to.lon
            }
            // Connector runs carry tag -1 and are flagged as connectors.
            val newRuns = mutableListOf<TagRun>()
            if (connectStart) newRuns += TagRun(0, 1, -1, true)
            leg.runs.forEach { newRuns += it.copy(start = it.start + (if (connectStart) 1 else 0), end = it.end + (if (connectStart) 1 else 0)) }
            // The end connector spans the shifted last engine point at n-2 and the requested end
            // at n-1.
            if (connectEnd) newRuns += TagRun(n - 2, n - 1, -1, true)
            return RoutedLeg(leg.engine, nLat, nLon, nEle, newRuns, leg.tags, leg.routerTimeS, leg.note)
        }
    }
}
