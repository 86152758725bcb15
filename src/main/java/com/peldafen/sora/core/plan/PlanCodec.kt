/*
 * Converts between the editor's routed legs and a compact saved form. flatten simplifies each leg
 * with Douglas–Peucker, joins all legs into one shared trackpoint list, and records each leg's
 * index range, its tag runs and a deduplicated tag table in a SavedPlan. That plan is serialized
 * with encodePlan; fromPlacemark later decodes it, checks its counts and ranges against the stored
 * points, and slices them back into legs. imported wraps a plain track as one fixed leg, and
 * toPlacePoints chooses the elevation for each output point.
 */
package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.places.PlacePoint
import kotlinx.serialization.json.Json

object PlanCodec {
    /**
     * Decoding skips unknown keys, defaults are written out, and NaN or infinite doubles are
     * accepted instead of failing.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        allowSpecialFloatingPointValues = true
    }

    fun encodeDraft(f: DraftFile): String = json.encodeToString(DraftFile.serializer(), f)

    /**
     * Malformed JSON and any version other than 1 both yield null.
     */
    fun decodeDraft(s: String): DraftFile? =
        runCatching { json.decodeFromString(DraftFile.serializer(), s) }
            .getOrNull()?.takeIf { it.v == 1 }

    fun encodePlan(p: SavedPlan): String = json.encodeToString(SavedPlan.serializer(), p)

    /**
     * Null input, malformed JSON or a version other than 1 all yield null.
     */
    fun decodePlan(s: String?): SavedPlan? =
        s?.let { runCatching { json.decodeFromString(SavedPlan.serializer(), it) }.getOrNull() }
            ?.takeIf { it.v == 1 }

    /** Douglas–Peucker tolerance in meters. */
    const val TOLERANCE_M = 1.5

    /** Cap on kept trackpoints per save; above it the tolerance is doubled and the flatten retried. */
    const val MAX_POINTS = 20_000

    /**
     * Flatten placed legs into a single trackpoint list. Points shared by adjacent legs are kept
     * once (<0.5 m); per-leg simplification always keeps vertex 0, the last vertex, and every tag
     * run start/end as a vertex.
     */
    fun flatten(draft: PlanDraft, legs: List<RoutedLeg>): FlatPlan {
        // Example: if 1.5 m still leaves 30,000 points, retries run at 3, 6, 12 … 192 and finally
        // 384 m; the 384 m result is returned even if it is still over the cap.
        var tol = TOLERANCE_M
        while (true) {
            val flat = flattenWith(draft, legs, tol)
            if (flat.points.size <= MAX_POINTS || tol > 200.0) return flat
            tol *= 2.0
        }
    }

    /**
     * Returns the flat points and router elevations, plus SavedLegs whose start, end and run
     * indices refer to positions in that flat list.
     */
    private fun flattenWith(draft: PlanDraft, legs: List<RoutedLeg>, tolM: Double): FlatPlan {
        val points = ArrayList<GeoPoint>()
        val eles = ArrayList<Double>()
        // Insertion order means each new distinct tag map gets the next index, so its position in
        // the saved tags list equals that index.
        val tagIndex = LinkedHashMap<Map<String, String>, Int>()
        val savedLegs = ArrayList<SavedLeg>()

        for (leg in legs) {
            val n = leg.size
            val keep = BooleanArray(n)
            // Endpoints and in-range run boundaries are pinned before simplifying so they survive
            // as vertices; out-of-range run indices are ignored here.
            keep[0] = true
            keep[n - 1] = true
            for (run in leg.runs) {
                if (run.start in 0 until n) keep[run.start] = true
                if (run.end in 0 until n) keep[run.end] = true
            }
            // simplify only adds marks to keep, in place.
            simplify(leg.lat, leg.lon, keep, tolM)

            val kept = keep.indices.filter { keep[it] }
            val firstLocal = kept.first()
            // Shared-vertex dedup: leg k>0's first point repeats the previous leg's last one.
            val shared = points.isNotEmpty() &&
                GeoMath.distanceM(points.last(), leg.point(firstLocal)) < 0.5
            // When shared, the leg starts at the previous leg's last index, so both legs reference
            // one point.
            val legStart = if (shared) points.size - 1 else points.size
            // Maps a leg-local index to its flat index; only kept vertices have entries.
            val map = HashMap<Int, Int>()
            for ((i, local) in kept.withIndex()) {
                if (i == 0 && shared) {
                    map[local] = legStart
                } else {
                    map[local] = points.size
                    points.add(leg.point(local))
                    eles.add(leg.ele[local])
                }
            }
            // A run whose endpoint has no entry in map is dropped.
            val runs = leg.runs.mapNotNull { run ->
                val s = map[run.start] ?: return@mapNotNull null
                val e = map[run.end] ?: return@mapNotNull null
                // A tag index outside leg.tags becomes -1; otherwise the tag map is interned into
                // tagIndex.
                val idx = leg.tags.getOrNull(run.tag)
                    ?.let { tags -> tagIndex.getOrPut(tags) { tagIndex.size } } ?: -1
                // A run that maps to zero or negative length is dropped.
                if (e <= s) return@mapNotNull null
                TagRun(s, e, idx, run.offPath)
            }
            // The leg ends at the last appended point, the flat position of its final kept vertex.
            savedLegs.add(SavedLeg(leg.engine, legStart, points.size - 1, runs, leg.routerTimeS, leg.note))
        }

        val plan = SavedPlan(
            profile = draft.profile,
            anchors = draft.anchors,
            modes = draft.modes,
            legs = savedLegs,
            tags = tagIndex.keys.toList(),
            startTime = draft.startTime,
        )
        return FlatPlan(points, eles.toDoubleArray(), plan)
    }

    /** Terrain elevation where available, otherwise router elevation, rounded to 0.1 m. */
    fun toPlacePoints(flat: FlatPlan, terrainEle: DoubleArray?): List<PlacePoint> =
        flat.points.mapIndexed { i, p ->
            val tag = terrainEle?.getOrNull(i)?.takeIf { !it.isNaN() }
            // Missing or NaN terrain falls back to the router value, and if both are NaN the
            // elevation is null. Example: 123.456 gives round(1234.56) = 1235, so 123.5.
            val ele = tag ?: flat.routerEle[i].takeIf { !it.isNaN() }
            PlacePoint(p.lat, p.lon, ele?.let { Math.round(it * 10.0) / 10.0 })
        }

    /**
     * Rebuild an editor draft + routed legs from a parsed saved plan, given the decoded file
     * points. Null when the embedded plan is inconsistent.
     */
    fun fromPlacemark(id: Long, name: String, points: List<PlacePoint>,
        planJson: String?): Pair<PlanDraft, List<RoutedLeg>>? {
        val plan = decodePlan(planJson) ?: return null
        // Rejects plans that disagree with the points: one more anchor than legs, one mode per
        // leg, and each leg an in-range range with end after start.
        if (plan.anchors.size != plan.legs.size + 1) return null
        if (plan.modes.size != plan.legs.size) return null
        if (plan.legs.any { it.start !in points.indices || it.end !in points.indices || it.end <= it.start }) return null

        val legs = plan.legs.map { leg ->
            val slice = points.subList(leg.start, leg.end + 1)
            // Runs are kept only when fully inside the leg, then rebased to the leg's first point;
            // e.g. run 120–140 in a leg starting at 100 becomes 20–40.
            RoutedLeg(
                engine = leg.engine,
                lat = DoubleArray(slice.size) { slice[it].lat },
                lon = DoubleArray(slice.size) { slice[it].lon },
                ele = DoubleArray(slice.size) { slice[it].ele ?: Double.NaN },
                runs = leg.runs
                    .filter { it.start >= leg.start && it.end <= leg.end }
                    .map { it.copy(start = it.start - leg.start, end = it.end - leg.start) },
                tags = plan.tags,
                routerTimeS = leg.routerTimeS,
                note = leg.note,
            )
        }
        // nextId continues one past the highest anchor id.
        val draft = PlanDraft(
            profile = plan.profile,
            anchors = plan.anchors,
            modes = plan.modes,
            startTime = plan.startTime,
            name = name,
            sourcePlacemarkId = id,
            nextId = (plan.anchors.maxOfOrNull { it.id } ?: 0L) + 1,
        )
        return draft to legs
    }

    /** Imported track as a single fixed leg. */
    fun imported(id: Long, name: String, points: List<PlacePoint>): Pair<PlanDraft, List<RoutedLeg>>? {
        // Fewer than two points cannot form a leg.
        if (points.size < 2) return null
        // One run covers every point from index 0 to the last.
        val leg = RoutedLeg(
            engine = Engine.IMPORTED,
            lat = DoubleArray(points.size) { points[it].lat },
            lon = DoubleArray(points.size) { points[it].lon },
            ele = DoubleArray(points.size) { points[it].ele ?: Double.NaN },
            runs = listOf(TagRun(0, points.size - 1)),
        )
        val first = points.first(); val last = points.last()
        // Start and End anchors take ids 1 and 2, so nextId begins at 3.
        val draft = PlanDraft(
            anchors = listOf(Anchor(1L, first.lat, first.lon, "Start"),
                Anchor(2L, last.lat, last.lon, "End")),
            modes = listOf(LegMode.FIXED),
            name = name, sourcePlacemarkId = id, nextId = 3,
        )
        return draft to listOf(leg)
    }

    /**
     * Iterative Douglas–Peucker between consecutive `keep`ed points (kept flags from the caller),
     * measured in a local equirectangular projection around vertex 0.
     */
    fun simplify(lat: DoubleArray, lon: DoubleArray, keep: BooleanArray, tolM: Double) {
        val n = lat.size
        // With fewer than 3 points nothing can be dropped, so every point is kept.
        if (n < 3) { keep.fill(true); return }
        val idx = keep.indices.filter { keep[it] }
        val stack = ArrayDeque<IntArray>()  // [start, end] point indices
        // Each gap between consecutive already-kept indices is simplified independently.
        for (i in 0 until idx.size - 1) stack.addLast(intArrayOf(idx[i], idx[i + 1]))
        // Both axes use the same scale factor, with longitude also multiplied by the cosine of
        // vertex 0's latitude, so distances are compared in one planar frame.
        val cos = Math.cos(Math.toRadians(lat[0]))
        while (stack.isNotEmpty()) {
            val (a, b) = stack.removeLast()
            // Adjacent indices have no interior points to test.
            if (b - a < 2) continue
            val ax = lon[a] * cos * 111320.0; val ay = lat[a] * 111320.0
            val dx = lon[b] * cos * 111320.0 - ax; val dy = lat[b] * 111320.0 - ay
            val len2 = dx * dx + dy * dy
            var maxD = -1.0; var maxI = -1
            for (k in a + 1 until b) {
                val px = lon[k] * cos * 111320.0 - ax; val py = lat[k] * 111320.0 - ay
                // t is the projection onto segment a–b clamped to [0, 1], so the distance is to
                // the segment rather than the infinite line; a zero-length segment measures from
                // a.
                val t = if (len2 > 0) ((px * dx + py * dy) / len2).coerceIn(0.0, 1.0) else 0.0
                val ex = px - t * dx; val ey = py - t * dy
                val d = Math.sqrt(ex * ex + ey * ey)
                if (d > maxD) { maxD = d; maxI = k }
            }
            // Only a point farther than tolM splits the range, and both halves are pushed for
            // further splitting; maxI is positive whenever an interior point was scanned.
            if (maxD > tolM && maxI > 0) {
                keep[maxI] = true
                stack.addLast(intArrayOf(a, maxI))
                stack.addLast(intArrayOf(maxI, b))
            }
        }
    }
}
