package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.places.PlaceStatsCalculator

/**
 * Pure edit helpers for a plan's slot graph. Every edit returns a NEW [PlanDraft]; new anchors take
 * the draft's next id.
 *
 * Leg-indexed arrays ([PlanDraft.modes]) are kept consistent with the anchors: leg `i` connects
 * anchors `i`→`i+1`, and a plan with fewer than two anchors has no legs.
 * Editing at a leg whose previous mode was `FIXED` **unfixes** that leg — this is why every edit
 * takes the `defaultMode` rather than hard-coding it.
 */
object PlanEdits {

    private fun newAnchor(d: PlanDraft, p: GeoPoint, name: String?) =
        Anchor(d.nextId, p.lat, p.lon, name?.takeIf { it.isNotBlank() })

    /** One mode per leg; a leg with no stored mode reads as AUTO, as in [PlanDraft.modeOf]. */
    private fun legModes(d: PlanDraft): MutableList<LegMode> = MutableList(d.legCount) { d.modeOf(it) }

    /** `FIXED` → the given mode; any other mode is preserved. */
    private fun unfixed(current: LegMode, mode: LegMode): LegMode =
        if (current == LegMode.FIXED) mode else current

    /** Start endpoint: the first anchor when the plan is empty; else rebind slot 0, which unfixes leg 0. */
    fun setStart(
        d: PlanDraft,
        p: GeoPoint,
        name: String?,
        defaultMode: LegMode = LegMode.AUTO,
    ): PlanDraft {
        if (d.anchors.isEmpty()) {
            return d.copy(anchors = listOf(newAnchor(d, p, name)), modes = emptyList(), nextId = d.nextId + 1)
        }
        val anchors =
            d.anchors.toMutableList().apply {
                // The id is kept. A blank name clears the existing one.
                this[0] = this[0].copy(lat = p.lat, lon = p.lon, name = name?.takeIf { it.isNotBlank() })
            }
        val modes = d.modes.toMutableList().apply { if (isNotEmpty()) this[0] = unfixed(this[0], defaultMode) }
        return d.copy(anchors = anchors, modes = modes)
    }

    /** End endpoint: append when there are fewer than two anchors; else rebind the tail, unfixing the last leg. */
    fun setEnd(
        d: PlanDraft,
        p: GeoPoint,
        name: String?,
        defaultMode: LegMode = LegMode.AUTO,
    ): PlanDraft {
        if (d.anchors.size < 2) return append(d, p, name, defaultMode)
        val anchors =
            d.anchors.toMutableList().apply {
                this[lastIndex] = last().copy(lat = p.lat, lon = p.lon, name = name?.takeIf { it.isNotBlank() })
            }
        // One mode per leg, a missing one read as AUTO, so last() is the last leg's.
        val modes = legModes(d).apply { this[lastIndex] = unfixed(last(), defaultMode) }
        return d.copy(anchors = anchors, modes = modes)
    }

    /** Add a stop at the end, with a leg of [mode] into it when it is not the only anchor. */
    fun append(
        d: PlanDraft,
        p: GeoPoint,
        name: String?,
        mode: LegMode = LegMode.AUTO,
    ): PlanDraft {
        val anchors = d.anchors + newAnchor(d, p, name)
        // The first anchor of a plan gets no leg.
        val modes = if (anchors.size >= 2) legModes(d) + mode else emptyList()
        return d.copy(anchors = anchors, modes = modes, nextId = d.nextId + 1)
    }

    /**
     * Insert a via at segment [leg] (between anchors `leg` and `leg+1`).
     * The two new legs inherit the split leg's mode, unfixed. An out-of-range [leg] appends instead.
     */
    fun insertVia(
        d: PlanDraft,
        leg: Int,
        p: GeoPoint,
        name: String? = null,
        defaultMode: LegMode = LegMode.AUTO,
    ): PlanDraft {
        if (leg !in 0..<d.legCount) return append(d, p, name, defaultMode)
        // The new anchor goes at leg+1 so it sits between the leg's ends. For A,B,C and leg 1 this
        // gives A,B,X,C, with modes m0,m1',m1'.
        val anchors = d.anchors.toMutableList().apply { add(leg + 1, newAnchor(d, p, name)) }
        val splitMode = unfixed(d.modeOf(leg), defaultMode)
        val modes = legModes(d).apply {
            this[leg] = splitMode
            add(leg + 1, splitMode)
        }
        return d.copy(anchors = anchors, modes = modes, nextId = d.nextId + 1)
    }

    /** Move anchor [index] to [p], keeping its id and name. The adjacent legs unfix. */
    fun move(
        d: PlanDraft,
        index: Int,
        p: GeoPoint,
        defaultMode: LegMode = LegMode.AUTO,
    ): PlanDraft {
        // An out-of-range index returns the draft unchanged.
        if (index !in d.anchors.indices) return d
        val anchors =
            d.anchors.toMutableList().apply {
                this[index] = this[index].copy(lat = p.lat, lon = p.lon)
            }
        val modes = d.modes.toMutableList()
        // The first anchor has no incoming leg.
        if (index - 1 in modes.indices) {
            modes[index - 1] = unfixed(modes[index - 1], defaultMode)
        }
        // The last anchor has no outgoing leg.
        if (index in modes.indices) modes[index] = unfixed(modes[index], defaultMode)
        return d.copy(anchors = anchors, modes = modes)
    }

    /** Remove anchor [index]. Removing an endpoint drops its adjacent leg; removing a middle via
     *  merges the two legs around it into one carrying the PREVIOUS leg's mode, unfixed. A plan
     *  backed down to 1 anchor loses its legs. */
    fun delete(
        d: PlanDraft,
        index: Int,
        defaultMode: LegMode = LegMode.AUTO,
    ): PlanDraft {
        if (index !in d.anchors.indices) return d
        val anchors = d.anchors.toMutableList().apply { removeAt(index) }
        val modes = legModes(d)
        when {
            modes.isEmpty() -> Unit
            index == 0 -> modes.removeAt(0)
            // Compared against the old list, before removal, so this matches the last anchor and
            // drops its incoming leg.
            index == d.anchors.lastIndex -> modes.removeAt(modes.lastIndex)
            else -> {
                // Read before removal. For anchors A,B,C,D with modes m0,m1,m2, deleting C (index
                // 2) removes m2 and leg 1 becomes B→D with m1, unfixed.
                val merged = unfixed(modes[index - 1], defaultMode)
                modes.removeAt(index)
                modes[index - 1] = merged
            }
        }
        // Going from two anchors to one clears the single remaining leg, whichever branch ran.
        return d.copy(anchors = anchors, modes = if (anchors.size < 2) emptyList() else modes)
    }

    /** Rename an anchor (null/blank clears). */
    fun rename(
        d: PlanDraft,
        index: Int,
        name: String?,
    ): PlanDraft {
        if (index !in d.anchors.indices) return d
        val anchors = d.anchors.toMutableList().apply {
            this[index] = this[index].copy(name = name?.takeIf { it.isNotBlank() })
        }
        return d.copy(anchors = anchors)
    }

    /** Reverse the slot graph. */
    fun reverse(d: PlanDraft): PlanDraft = d.copy(anchors = d.anchors.reversed(), modes = legModes(d).reversed())

    /**
     * Round-trip the plan: append the start again as the end, with a return leg of [mode].
     * No-op on a plan with fewer than two anchors.
     */
    fun roundTrip(
        d: PlanDraft,
        mode: LegMode = LegMode.AUTO,
    ): PlanDraft {
        val start = d.anchors.firstOrNull() ?: return d
        // A single anchor has nothing to return from.
        if (d.anchors.size < 2) return d
        // The closing anchor copies the start's position and name but takes a fresh id from
        // append.
        return append(d, start.geo, start.name, mode)
    }

    /** Set leg [leg]'s transport. */
    fun setMode(
        d: PlanDraft,
        leg: Int,
        mode: LegMode,
    ): PlanDraft {
        if (leg !in 0..<d.legCount) return d
        // Unlike the other edits, this can set FIXED directly.
        return d.copy(modes = legModes(d).apply { this[leg] = mode })
    }

    /** Set the plan's profile. */
    fun setProfile(
        d: PlanDraft,
        p: PlanProfile,
    ): PlanDraft = d.copy(profile = p)

    /** Current leg cache keys, one per consecutive anchor pair. */
    fun legKeys(d: PlanDraft): List<LegKey> =
        (0..<d.legCount).map { i -> LegKey.of(d.anchors[i], d.anchors[i + 1], d.modeOf(i), d.profile) }

    /**
     * Nearest leg to a map tap: the leg whose solved polyline passes closest to [p], falling back to
     * the straight anchor segment for a leg that has no path yet. On a tie the earlier leg wins.
     * Null when no leg could be measured.
     */
    fun nearestLeg(
        legs: List<RoutedLeg?>,
        anchors: List<Anchor>,
        p: GeoPoint,
    ): Int? {
        var best: Int? = null
        var bestM = Double.MAX_VALUE
        legs.forEachIndexed { i, leg ->
            val poly =
                if (leg != null && leg.size >= 2) {
                    List(leg.size) { j -> leg.point(j) }
                } else {
                    // A leg with no path and no anchor pair to fall back on is skipped.
                    if (i + 1 >= anchors.size) return@forEachIndexed
                    listOf(anchors[i].geo, anchors[i + 1].geo)
                }
            // A leg with no measurable distance is skipped. Only the distance part of the result
            // is compared.
            val estimate = PlaceStatsCalculator.distanceAlong(poly, p) ?: return@forEachIndexed
            // The strict comparison keeps the earlier leg when distances tie.
            if (estimate.second < bestM) {
                bestM = estimate.second
                best = i
            }
        }
        return best
    }
}

/** A leg traversed tail→head: coordinates, elevation and run ranges flip; tags are kept. */
fun RoutedLeg.reversed(): RoutedLeg {
    val n = size
    // Run bounds are point indices, mirrored as n-1-i. With n = 10, run 2..4 becomes 5..7. The
    // list is then reversed to keep runs in ascending order.
    return RoutedLeg(
        engine = engine,
        lat = lat.reversedArray(),
        lon = lon.reversedArray(),
        ele = ele.reversedArray(),
        runs = runs.map { TagRun(n - 1 - it.end, n - 1 - it.start, it.tag, it.offPath) }.reversed(),
        tags = tags,
        routerTimeS = routerTimeS,
        note = note,
    )
}
