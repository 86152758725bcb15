/*
 * Builds an evenly sampled track from routed legs, then derives elevation, grade, time and
 * breakdown statistics from it. densify joins the legs and splits long segments so no gap exceeds
 * the spacing. It also records one tag, leg and off-path entry per segment, plus anchor indices at
 * leg ends. analyze takes that track and an elevation array indexed like its points. It picks and
 * gap-fills elevations, smooths them, computes windowed grades and times every segment. It then
 * rescales times to router or DIN totals and packs stats, climbs, per-leg rows and warnings into a
 * RouteAnalysis.
 */
package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.places.PlaceStatsCalculator
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Turns routed legs into a densified, elevation-aware polyline and computes
 * the route statistics from it.
 */
object RouteAnalyzer {

    /** Joins the legs into one track with points at most [maxSpacingM] apart. */
    fun densify(legs: List<RoutedLeg>, maxSpacingM: Double = SPACING_M): RouteTrack {
        // The lat, lon and ele builders grow by one entry per point. The tag, leg and offPath
        // builders grow by one entry per segment, which is one for each point after the first.
        val lat = DoubleArrayBuilder()
        val lon = DoubleArrayBuilder()
        val ele = DoubleArrayBuilder()
        val tag = IntArrayBuilder()
        val leg = IntArrayBuilder()
        val offPath = ArrayList<Boolean>()
        val anchorAt = ArrayList<Int>()
        val tags = ArrayList<WayTag>()

        for ((legIndex, g) in legs.withIndex()) {
            // Import this leg's per-segment arrays into the global indices.
            val tagBase = tags.size
            // Tags from all legs are concatenated, so each run's tag is shifted by tagBase; for
            // example, with 3 tags from earlier legs, a run tag of 1 becomes global index 4.
            tags.addAll(g.tags)
            val segCount = (g.size - 1).coerceAtLeast(0)
            // Segments that no run covers keep tag -1 and offPath false.
            val segTag = IntArray(segCount) { -1 }
            val segOff = BooleanArray((g.size - 1).coerceAtLeast(0))
            for (run in g.runs) {
                // Run ends are clamped to the last segment index and negative starts are skipped
                // below, so out-of-range runs are trimmed instead of failing.
                val end = run.end.coerceAtMost(g.size - 1)
                for (s in run.start until end) {
                    if (s >= 0) {
                        segTag[s] = if (run.tag >= 0) run.tag + tagBase else -1
                        segOff[s] = run.offPath
                    }
                }
            }

            // start = 1 drops a leg's first point when it lies within 0.5 m of the previous end,
            // which avoids a duplicate point at each join.
            val start = when {
                lat.size > 0 && GeoMath.distanceM(
                    lat.last(), lon.last(), g.lat[0], g.lon[0]
                ) < 0.5 -> 1
                lat.size > 0 -> {
                    // The leg doesn't start where the previous one ended:
                    // add a connecting segment without a tag.
                    tag.add(-1); leg.add(legIndex); offPath.add(false)
                    // The leg's first point is then added at i = 0 without a segment entry of its
                    // own, so the entry added above stands for the gap segment and belongs to this
                    // leg.
                    0
                }
                else -> 0
            }
            // Anchor 0 is added only for the first leg, so anchorAt ends up with one more entry
            // than there are legs.
            if (legIndex == 0 || anchorAt.isEmpty()) anchorAt.add(0)
            for (i in start until g.size) {
                // Point 0 of a leg emits no segment here, because it is either the track's first
                // point or the gap segment was already recorded.
                if (lat.size > 0 && i > 0) {
                    val d = GeoMath.distanceM(
                        g.lat[i - 1], g.lon[i - 1], g.lat[i], g.lon[i]
                    )
                    // Example: a 60 m segment with 25 m spacing gives parts = ceil(2.4) = 3, which
                    // inserts points at 1/3 and 2/3, so each piece is 20 m; a segment shorter than
                    // the spacing gets no inserts.
                    val parts = max(1, ceil(d / maxSpacingM).toInt())
                    for (p in 1 until parts) {
                        val f = p.toDouble() / parts
                        lat.add(g.lat[i - 1] + (g.lat[i] - g.lat[i - 1]) * f)
                        lon.add(g.lon[i - 1] + (g.lon[i] - g.lon[i - 1]) * f)
                        ele.add(lerpNaN(g.ele[i - 1], g.ele[i], f))
                        tag.add(segTag[i - 1])
                        leg.add(legIndex)
                        offPath.add(segOff[i - 1])
                    }
                    // This entry is for the last piece, which ends at the leg's own point added
                    // next.
                    tag.add(segTag[i - 1]); leg.add(legIndex); offPath.add(segOff[i - 1])
                }
                lat.add(g.lat[i]); lon.add(g.lon[i]); ele.add(g.ele[i])
            }
            // The last point of each leg is an anchor.
            anchorAt.add(lat.size - 1)
        }

        // dist is the cumulative along-track distance from point 0, measured over the densified
        // points.
        val n = lat.size
        val dist = DoubleArray(n)
        val la = lat.toArray(); val lo = lon.toArray()
        for (i in 1 until n) {
            dist[i] = dist[i - 1] + GeoMath.distanceM(la[i - 1], lo[i - 1], la[i], lo[i])
        }
        // Per-segment arrays hold exactly one entry per segment.
        val segments = (n - 1).coerceAtLeast(0)
        // legEngines, legRouterTime and legNotes stay per leg and are indexed by the values stored
        // in leg.
        return RouteTrack(
            lat = la, lon = lo, dist = dist,
            routerEle = ele.toArray(), tag = tag.toArray().copyOf(segments),
            offPath = offPath.toBooleanArray().copyOf(segments),
            leg = leg.toArray().copyOf(segments),
            anchorAt = anchorAt.toIntArray(),
            tags = tags,
            legEngines = legs.map { it.engine },
            legRouterTime = legs.map { it.routerTimeS },
            legNotes = legs.map { it.note },
        )
    }

    /** Sample spacing for a route of the given length. */
    fun spacingFor(lengthM: Double): Double =
        if (lengthM > 300_000) LONG_SPACING_M else SPACING_M

    /**
     * Analyze a densified track under one set of options (one profile, one DEM
     * state). Pure and synchronous — call it again whenever an option changes.
     */
    fun analyze(track: RouteTrack, demEle: DoubleArray, opt: AnalyzeOptions): RouteAnalysis {
        // There are n points and last = n - 1 segments; with an empty track both are 0 and every
        // loop below is skipped.
        val n = track.n
        val last = (n - 1).coerceAtLeast(0)
        val dist = track.dist

        // --- Elevation source precedence ---
        val ele = DoubleArray(n)
        var usedDem = 0; var usedRouter = 0
        for (i in 0 until n) {
            // demEle may be shorter than the track, and any index it lacks counts as having no
            // terrain value.
            val d = demEle.getOrElse(i) { Double.NaN }
            when {
                // A terrain value wins over the router's elevation point by point, and the two
                // counters decide eleSource below.
                !d.isNaN() -> { ele[i] = d; usedDem++ }
                !track.routerEle[i].isNaN() -> { ele[i] = track.routerEle[i]; usedRouter++ }
                else -> ele[i] = Double.NaN
            }
        }
        // Gaps are filled before smoothing because the moving mean would otherwise spread NaN; gap
        // is the distance whose elevation had to be estimated.
        val gap = fillGaps(ele, dist)
        val eleSource = when {
            usedDem == 0 && usedRouter == 0 -> EleSource.NONE
            usedRouter == 0 -> EleSource.TERRAIN
            usedDem == 0 -> EleSource.ROUTER
            else -> EleSource.MIXED
        }
        val hasEle = eleSource != EleSource.NONE
        // Without any elevation, the NaN array passes through unchanged, and every elevation-based
        // result below is skipped or null.
        val smoothed = if (hasEle) smooth(ele, dist, SMOOTH_HALF_M) else ele

        // --- Windowed grade (±GRADE_HALF_M) ---
        val grade = DoubleArray(last) // grade of segment i (i..i+1)
        // lo becomes the last point at least GRADE_HALF_M before point i, and hi the first point
        // at least that far past i + 1, capped at the ends. Both pointers only move forward.
        // Example with 25 m spacing, i = 4 (100 to 125 m): lo = 3 at 75 m and hi = 6 at 150 m, so
        // a 3 m rise gives 4 %.
        if (hasEle && last > 0) {
            var lo = 0; var hi = 0
            for (i in 0 until last) {
                while (lo < i && dist[lo + 1] <= dist[i] - GRADE_HALF_M) lo++
                if (hi < i + 1) hi = i + 1
                while (hi < last && dist[hi] < dist[i + 1] + GRADE_HALF_M) hi++
                val span = dist[hi] - dist[lo]
                // Spans of 0.5 m or less give a grade of 0 instead of dividing by a near-zero
                // distance.
                grade[i] = if (span > 0.5) (smoothed[hi] - smoothed[lo]) / span * 100.0 else 0.0
            }
        }

        // --- Segment loop: grade decomposition, tags, time weights ---
        val gradeM = DoubleArray(WayTags.GRADES.size)
        val wayM = LinkedHashMap<TagClass, Double>()
        val surfM = LinkedHashMap<TagClass, Double>()
        val sacM = LinkedHashMap<TagClass, Double>()
        // This single-element array serves as a mutable accumulator.
        val offPathM = doubleArrayOf(0.0)
        val w = DoubleArray(last)
        // These hold the distance going up, down and flat, and the height change inside the up and
        // down parts; downDh accumulates as a positive amount.
        var upD = 0.0; var dwD = 0.0; var flD = 0.0; var upDh = 0.0; var downDh = 0.0; var length3d = 0.0
        for (i in 0 until last) {
            val dm = dist[i + 1] - dist[i]
            val dhRaw = if (hasEle) smoothed[i + 1] - smoothed[i] else 0.0
            // The 3D length uses each segment's own smoothed height change, not the windowed
            // grade.
            length3d += sqrt(dm * dm + dhRaw * dhRaw)
            val g = grade[i]
            gradeM[WayTags.gradeClass(g)] += dm
            when {
                // With FLAT_PCT = 3, a grade of 3 % or more counts as up, -3 % or less as down,
                // and anything in between as flat.
                g >= FLAT_PCT -> { upD += dm; upDh += dhRaw }
                g <= -FLAT_PCT -> { dwD += dm; downDh -= dhRaw }
                else -> flD += dm
            }
            // A tag of -1, or an index outside tags, gives null.
            val tc = (track.tag[i].takeIf { it >= 0 })?.let { track.tags.getOrNull(it) }
            // Leg indices beyond legEngines fall back to Engine.STRAIGHT.
            val engine = track.legEngines.getOrElse(track.leg[i]) { Engine.STRAIGHT }
            val wt = WayTags.wayType(tc, track.offPath[i], engine)
            wayM[wt] = (wayM[wt] ?: 0.0) + dm
            val st = WayTags.surface(tc, track.offPath[i])
            surfM[st] = (surfM[st] ?: 0.0) + dm
            val sc = WayTags.sac(tc)
            sacM[sc] = (sacM[sc] ?: 0.0) + dm
            if (track.offPath[i]) offPathM[0] += dm
            // w holds model seconds per segment and is rescaled in place below.
            w[i] = segmentSeconds(opt, dm, dhRaw, g, track.offPath[i], wt)
        }

        // Legs the router timed itself get their on-path segments scaled to the
        // router's time, keeping this model's shape; off-path segments keep
        // their model time.
        applyRouterTimes(track, opt, w)
        // DIN travel-hours is the foot-route total; its adjustment is spread
        // only over on-path segments, off-path time is left untouched.
        if (opt.profile.kind == PlanKind.FOOT && opt.timeModel == TimeModel.DIN && last > 0) {
            // Null gain or loss counts as 0 here.
            val gl = if (hasEle) PlaceStatsCalculator.gainLoss(smoothed.toList()) else (0.0 to 0.0)
            // Example: if the DIN total is 3600 s and on-path model time sums to 3000 s, each
            // on-path segment is scaled by 1.2. Off-path time of 600 s stays on top, giving 4200
            // s.
            val dinS = HikingTime.dinHours(track.length, gl.first ?: 0.0, gl.second ?: 0.0) * 3600.0 * opt.pace
            var onPath = 0.0
            for (i in 0 until last) if (!track.offPath[i]) onPath += w[i]
            if (onPath > 0.0) {
                val f = dinS / onPath
                for (i in 0 until last) if (!track.offPath[i]) w[i] *= f
            }
        }

        // --- Cumulative time prefix sum ---
        val time = DoubleArray(n)
        // time[i] is the elapsed seconds at point i and time[0] stays 0, so a leg's duration is
        // the difference of two entries.
        for (i in 0 until last) time[i + 1] = time[i] + w[i]

        // --- Extremes with their positions ---
        var loIdx = 0; var hiIdx = 0
        // Strict comparisons keep the first index of the lowest and highest point; without
        // elevation both indices stay 0.
        if (hasEle) for (i in 0 until n) {
            if (smoothed[i] < smoothed[loIdx]) loIdx = i
            if (smoothed[i] > smoothed[hiIdx]) hiIdx = i
        }
        // Unlike the DIN branch, missing gain and loss stay null in the stats.
        val gl = if (hasEle) PlaceStatsCalculator.gainLoss(smoothed.toList()) else (null to null)
        // steepest measures slopes over STEEP_WINDOW_M, a longer span than the ±GRADE_HALF_M
        // segment grade.
        val steep = if (hasEle) steepest(smoothed, dist, STEEP_WINDOW_M) else null

        // minAt, maxAt, maxUpAt and maxDownAt are point indices into the track, and they are 0
        // when there is no elevation.
        val stats = RouteStats(
            lengthM = track.length, length3dM = length3d,
            gainM = gl.first, lossM = gl.second,
            minEle = if (hasEle) smoothed[loIdx] else null,
            maxEle = if (hasEle) smoothed[hiIdx] else null,
            minAt = loIdx, maxAt = hiIdx,
            startEle = if (hasEle && n > 0) smoothed[0] else null,
            endEle = if (hasEle && n > 0) smoothed[last] else null,
            upM = upD, downM = dwD, flatM = flD,
            avgUpPct = if (hasEle && upD > 0) upDh / upD * 100.0 else null,
            avgDownPct = if (hasEle && dwD > 0) downDh / dwD * 100.0 else null,
            maxUpPct = steep?.maxUp, maxUpAt = steep?.maxUpAt ?: 0,
            maxDownPct = steep?.maxDown, maxDownAt = steep?.maxDownAt ?: 0,
            timeS = if (n > 0) time[last] else 0.0,
            offPathM = offPathM[0],
        )

        // --- Climbs + per-leg rows ---
        val legStats = legStats(track, smoothed, hasEle, time)
        val climbList = if (hasEle) climbs(smoothed, dist, grade) else emptyList()

        // --- Breakdown sections, from the same disjoint bucketing ---
        val gradesList = WayTags.GRADES.indices
            .filter { gradeM[it] > 0.5 }
            .map { Bucket(WayTags.GRADES[it], gradeM[it]) }
        // Buckets follow the order of the given list and drop classes of 0.5 m or less, the same
        // threshold used for grades.
        fun buckets(order: List<TagClass>, m: Map<TagClass, Double>) =
            order.mapNotNull { c -> m[c]?.takeIf { it > 0.5 }?.let { Bucket(c, it) } }

        val analysis = RouteAnalysis(
            track = track, ele = smoothed, gradePct = grade, time = time,
            stats = stats, grades = gradesList,
            wayTypes = buckets(WayTags.WAY_TYPES, wayM),
            surfaces = buckets(WayTags.SURFACES, surfM),
            sac = buckets(WayTags.SAC_ALL, sacM),
            climbs = climbList, legs = legStats,
            eleSource = eleSource, eleGapM = gap, warnings = emptyList(),
        )
        // Warnings read the finished analysis, so a copy carrying them is returned.
        return analysis.withWarnings(warnings(analysis, opt))
    }

    /**
     * Per-segment seconds under the options' profile and time model.
     */
    fun segmentSeconds(
        opt: AnalyzeOptions, len: Double, dh: Double, gradePct: Double,
        offPath: Boolean, way: TagClass,
    ): Double {
        // A zero or negative length costs no time, which covers duplicate points.
        if (len <= 0.0) return 0.0
        return when (opt.profile.kind) {
            // Foot time is multiplied by pace. Tobler and the other speeds are in km/h, so
            // dividing by 3.6 gives m/s and len / speed gives seconds.
            PlanKind.FOOT -> opt.pace * when (opt.timeModel) {
                TimeModel.NAISMITH ->
                    HikingTime.naismithHours(len, dh) * 3600.0 * when {
                        // Off-path Naismith segments take 1.6666666666666667 times as long.
                        offPath -> 1.6666666666666667; else -> 1.0
                    }
                else -> len / (HikingTime.toblerKmh(gradePct / 100.0, offPath) / 3.6)
            }
            PlanKind.BIKE ->
                opt.pace * len / (HikingTime.bikeKmh(opt.profile, gradePct, offPath, way) / 3.6)
            // Car time depends only on the way class; neither pace nor grade applies.
            PlanKind.CAR ->
                len / (HikingTime.carKmh(way) / 3.6)
        }
    }

    /**
     * Upgrade timing for legs the router timed itself: scale each router leg's
     * on-path motion segments so they sum to the router's own base time
     * (× pace for bikes), keeping this app's grade shape. [segTime] is
     * modified in place.
     */
    private fun applyRouterTimes(
        track: RouteTrack, opt: AnalyzeOptions, segTime: DoubleArray,
    ) {
        val kind = opt.profile.kind
        // Foot legs keep their model times here; only the DIN branch in analyze rescales foot
        // time.
        if (kind == PlanKind.FOOT) return
        track.legRouterTime.forEachIndexed { legIndex, routerS ->
            if (routerS == null || routerS <= 0.0) return@forEachIndexed
            val engine = track.legEngines.getOrNull(legIndex)
            // For bikes only BRouter-timed legs are used.
            if (kind == PlanKind.BIKE &&
                engine != Engine.BROUTER_WEB && engine != Engine.BROUTER_APP
            ) return@forEachIndexed
            // Each leg scans every segment, so the cost is legs × segments.
            var onPath = 0.0
            for (i in segTime.indices) {
                if (track.leg[i] == legIndex && !track.offPath[i]) onPath += segTime[i]
            }
            if (onPath <= 0.0) return@forEachIndexed
            // Example: a bike leg with 1000 s of on-path model time, a router time of 800 s and
            // pace 1.2 gets a target of 960 s and a factor of 0.96. Car legs use the router time
            // unscaled.
            val target = if (kind == PlanKind.BIKE) routerS * opt.pace else routerS
            val f = target / onPath
            for (i in segTime.indices) {
                if (track.leg[i] == legIndex && !track.offPath[i]) segTime[i] *= f
            }
        }
    }

    /** Linear fill over the profile; leading/trailing gaps hold the nearest value. */
    fun fillGaps(e: DoubleArray, dist: DoubleArray): Double {
        val n = e.size
        val known = e.indices.filter { !e[it].isNaN() }
        // The array is left unchanged when nothing is known or nothing is missing; in both cases
        // the reported gap is 0.
        if (known.isEmpty() || known.size == n) return 0.0
        var gapM = 0.0
        // The gap counts every segment that ends at a missing point, so a missing point 0 adds
        // nothing.
        for (i in 0 until n) if (e[i].isNaN() && i > 0) gapM += dist[i] - dist[i - 1]
        var k = 0
        for (i in 0 until n) {
            if (!e[i].isNaN()) continue
            // known is ascending, so k only moves forward. known[k] is the first known index after
            // i, and known[k - 1] is the last known index before it.
            while (k < known.size && known[k] < i) k++
            val after = known.getOrNull(k)
            val before = known.getOrNull(k - 1)
            e[i] = when {
                // Before the first known value and after the last one, the nearest known value is
                // copied.
                before == null -> e[after!!]
                after == null -> e[before]
                else -> {
                    val span = dist[after] - dist[before]
                    // Example: with 100 m at dist 0 and 110 m at dist 50, a missing point at dist
                    // 20 gets f = 0.4 and an elevation of 104 m.
                    val f = if (span > 0) (dist[i] - dist[before]) / span else 0.0
                    e[before] + (e[after] - e[before]) * f
                }
            }
        }
        return gapM
    }

    /** Distance-based moving mean over ±halfM. */
    fun smooth(e: DoubleArray, dist: DoubleArray, halfM: Double): DoubleArray {
        val n = e.size
        val out = DoubleArray(n)
        var lo = 0; var hi = 0; var sum = 0.0
        for (i in 0 until n) {
            // hi is exclusive and always passes i itself, while lo never passes i, so each window
            // holds at least one point and the division never sees zero.
            while (hi < n && dist[hi] <= dist[i] + halfM) { sum += e[hi]; hi++ }
            while (lo < i && dist[lo] < dist[i] - halfM) { sum -= e[lo]; lo++ }
            // Example with 25 m spacing and halfM = 30: the point at 100 m averages the points at
            // 75, 100 and 125 m.
            out[i] = sum / (hi - lo)
        }
        return out
    }

    /**
     * Both slopes are positive percentages, each stored with the index of its window's start
     * point.
     */
    data class Steepest(val maxUp: Double, val maxUpAt: Int, val maxDown: Double, val maxDownAt: Int)

    /** Real peak/valley slopes between points ≥ windowM apart along the path. */
    fun steepest(e: DoubleArray, dist: DoubleArray, windowM: Double): Steepest? {
        val n = e.size
        if (n < 2) return null
        /**
         * A route shorter than the window gets one start-to-end slope, split into up or down by
         * its sign; a zero-length route returns null.
         */
        if (dist.last() < windowM) {
            if (dist.last() <= 0.0) return null
            val slope = (e.last() - e.first()) / dist.last() * 100.0
            return Steepest(max(0.0, slope), 0, max(0.0, -slope), 0)
        }
        var lo = 0
        var maxUp = 0.0; var maxDown = 0.0
        var maxUpAt = 0; var maxDownAt = 0
        for (hi in 1 until n) {
            // lo advances to the latest point that is still at least windowM before hi.
            while (lo + 1 < hi && dist[hi] - dist[lo + 1] >= windowM) lo++
            val d = dist[hi] - dist[lo]
            if (d < windowM) continue
            val g = (e[hi] - e[lo]) / d * 100.0
            // Both maxima start at 0, so a route that only descends reports a maxUp of 0 at index
            // 0.
            if (g > maxUp) { maxUp = g; maxUpAt = lo }
            if (-g > maxDown) { maxDown = -g; maxDownAt = lo }
        }
        return Steepest(maxUp, maxUpAt, maxDown, maxDownAt)
    }

    /** Hysteresis climb picker over the smoothed profile (positions + slopes). */
    fun climbs(e: DoubleArray, dist: DoubleArray, gradePct: DoubleArray): List<Climb> {
        val n = e.size
        if (n < 2) return emptyList()
        val out = ArrayList<Climb>()
        var peakAt = 0; var valleyAt = 0

        fun close() {
            if (peakAt > valleyAt && e[peakAt] - e[valleyAt] >= CLIMB_MIN_GAIN_M) {
                val len = dist[peakAt] - dist[valleyAt]
                // maxPct is the highest segment grade from the valley up to the segment that ends
                // at the peak; min keeps the range inside gradePct.
                val maxPct = (valleyAt until min(peakAt, gradePct.size))
                    .fold(0.0) { acc, j -> max(acc, gradePct[j]) }
                out += Climb(
                    start = valleyAt, end = peakAt,
                    startM = dist[valleyAt], lengthM = len,
                    gainM = e[peakAt] - e[valleyAt],
                    avgPct = if (len > 0) (e[peakAt] - e[valleyAt]) / len * 100.0 else 0.0,
                    maxPct = maxPct, topEle = e[peakAt],
                )
            }
        }

        // peakAt tracks the highest point since the valley. A drop of more than CLIMB_DIP_M ends
        // the climb, and a new low before that moves the valley. Example: rising from 500 to 545
        // m, then falling to 534 m, is an 11 m dip, so a 45 m climb is recorded.
        for (i in 1 until n) {
            if (e[i] > e[peakAt]) peakAt = i
            when {
                e[peakAt] - e[i] > CLIMB_DIP_M -> {
                    close(); valleyAt = i; peakAt = i
                }
                e[i] < e[valleyAt] -> { valleyAt = i; peakAt = i }
            }
        }
        // The climb still open at the route's end is closed here.
        close()
        return out
    }

    /**
     * Each row covers points anchorAt[gi] to anchorAt[gi + 1]. Because densify stores legs + 1
     * anchors, gi matches the leg index used for engine and note.
     */
    private fun legStats(
        track: RouteTrack, ele: DoubleArray, hasEle: Boolean, time: DoubleArray,
    ): List<LegStats> {
        // One stat row per anchor-delimited leg.
        return track.anchorAt.dropLast(1).indices.map { gi ->
            val a = track.anchorAt[gi]
            val b = track.anchorAt[gi + 1]
            // The slice includes both anchors; a one-point leg or missing elevation gives 0 gain
            // and loss.
            val gl = if (hasEle && b > a) PlaceStatsCalculator.gainLoss(ele.slice(a..b)) else (null to null)
            LegStats(
                index = gi, distM = track.dist[b] - track.dist[a],
                gainM = gl.first ?: 0.0, lossM = gl.second ?: 0.0,
                timeS = time[b] - time[a],
                engine = track.legEngines.getOrElse(gi) { Engine.STRAIGHT },
                note = track.legNotes.getOrElse(gi) { null },
            )
        }
    }

    private fun warnings(a: RouteAnalysis, opt: AnalyzeOptions): List<String> {
        val out = ArrayList<String>()
        // Any leg that carries a note counts as drawn straight.
        val straightLegs = a.legs.count { it.note != null }
        if (straightLegs > 0)
            out += "$straightLegs leg${if (straightLegs == 1) "" else "s"} drawn straight because routing was unavailable."
        // The no-elevation and estimated-gap messages exclude each other, and gaps up to 200 m are
        // not reported.
        when {
            a.eleSource == EleSource.NONE ->
                out += "No elevation data here yet — connect once or download terrain to see climbs."
            a.eleGapM > 200.0 ->
                out += "Elevation estimated for ${km(a.eleGapM)} (no terrain data there)."
        }
        if (a.stats.offPathM > 50.0)
            out += "${km(a.stats.offPathM)} off any mapped way (straight connectors)."
        val sacHard = a.sac.filter { it.cls.key in setOf("T4", "T5", "T6") }.sumOf { it.meters }
        if (sacHard > 0.0)
            out += "Alpine terrain (T4 or harder) for ${km(sacHard)} — needs experience and possibly equipment."
        if (opt.profile.kind == PlanKind.BIKE) {
            // The steps and steep-climb warnings apply only to bikes, and 20 % is compared with
            // the windowed maxUpPct.
            if (a.wayTypes.firstOrNull { it.cls == WayTags.STEPS }?.meters?.let { it > 0 } == true)
                out += "Includes steps — carry the bike."
            if ((a.stats.maxUpPct ?: 0.0) > 20.0)
                out += "Very steep sections — you may need to push."
        }
        // wayTypes lists only classes longer than 0.5 m, so any ferry bucket means the route uses
        // a ferry.
        if (a.wayTypes.any { it.cls == WayTags.FERRY })
            out += "Includes a ferry — check timetables."
        return out
    }

    /**
     * This is a positional copy with only the warnings replaced, so the argument order must match
     * RouteAnalysis's constructor.
     */
    private fun RouteAnalysis.withWarnings(w: List<String>) = RouteAnalysis(
        track, ele, gradePct, time, stats, grades, wayTypes, surfaces, sac, climbs, legs,
        eleSource, eleGapM, w,
    )

    /**
     * Locale.US keeps a dot as the decimal separator; for example, 1234 m gives "1.2 km".
     */
    private fun km(m: Double) = String.format(Locale.US, "%.1f km", m / 1000.0)

    /**
     * When only one end is NaN, every inserted point takes the other end's value.
     */
    private fun lerpNaN(a: Double, b: Double, t: Double): Double = when {
        a.isNaN() && b.isNaN() -> Double.NaN
        a.isNaN() -> b
        b.isNaN() -> a
        else -> a + (b - a) * t
    }

    /**
     * Distances are in meters and grades in percent; spacingFor switches to LONG_SPACING_M for
     * routes over 300 km.
     */
    const val SPACING_M = 25.0
    const val LONG_SPACING_M = 50.0
    const val GRADE_HALF_M = 20.0
    const val SMOOTH_HALF_M = 30.0
    const val STEEP_WINDOW_M = 100.0
    const val CLIMB_MIN_GAIN_M = 30.0
    const val CLIMB_DIP_M = 10.0
    const val FLAT_PCT = 3.0
}
