/*
 * Defines a fixed badge catalogue and works out, for each badge, either when it was first earned
 * or how far along it is. evaluate ignores drafts, walks the jumps in start order while keeping
 * running totals and bests, and records the first jump that crosses each badge's threshold;
 * recorded tracks are then walked by creation time for the on-foot badges. Each badge that is not
 * yet earned gets a progress fraction and a label from lockedProgress, which picks the metric by
 * the badge id's prefix. The ids built in ALL, the ids passed to hit and the prefixes matched in
 * lockedProgress must therefore stay in step.
 */
package com.peldafen.sora.core.calc

import com.peldafen.sora.core.data.JumpEntity
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Achievements / badges. Fully derived: earn dates come from the flying history (first jump
 * that satisfies the condition), so editing or deleting a jump updates the badges by itself.
 */
object Achievements {

    /**
     * The order of this list is the order of evaluate's result, because evaluate maps over ALL.
     */
    val ALL: List<Badge> = buildList {
        // Jumps
        for (n in listOf(1, 10, 25, 50, 100, 200, 500, 1000)) {
            val name = if (n == 1) "First jump" else "$n jumps"
            // 500 and 1000 get one symbol, 100 and 200 another, and 1 to 50 a third.
            val emoji = if (n >= 500) "🏆" else if (n >= 100) "🥇" else "🪂"
            val desc = if (n == 1) "Log your first jump" else "Reach jump number $n"
            add(Badge("jumps_$n", name, emoji, desc, BadgeGroup.JUMPS))
        }
        // Freefall
        for ((sec, label) in listOf(600 to "10 min", 3600 to "1 hour", 18000 to "5 hours", 36000 to "10 hours")) {
            // The id carries the threshold in seconds, e.g. ff_total_3600, which lockedProgress
            // parses back with toInt, so the suffix must stay a plain integer.
            add(Badge("ff_total_$sec", "$label of freefall", "⏱️",
                "Total freefall time of $label", BadgeGroup.FREEFALL))
        }
        for (s in listOf(60, 90)) {
            add(Badge("ff_long_$s", "$s-second freefall", "⌛",
                "One freefall of $s seconds or more", BadgeGroup.FREEFALL))
        }
        // Canopy
        for ((sec, label) in listOf(3600 to "1 hour", 36000 to "10 hours")) {
            add(Badge("canopy_total_$sec", "$label under canopy", "🪁",
                "Total canopy time of $label", BadgeGroup.CANOPY))
        }
        // Exits & altitude
        for ((ft, meta) in listOf(
            13000 to ("Full altitude" to "Exit at 13,000 ft or higher"),
            18000 to ("High altitude" to "Exit at 18,000 ft or higher"),
            25000 to ("HALO" to "Exit at 25,000 ft or higher"),
        )) add(Badge("exit_$ft", meta.first, "🏔️", meta.second, BadgeGroup.ALTITUDE))
        // Speed
        for ((mps, kmh) in listOf(55.56 to "200", 83.33 to "300")) {
            // The id uses the km/h string, and lockedProgress compares against it in km/h; 55.56
            // m/s × 3.6 ≈ 200 km/h, and evaluate checks the m/s value against its own copy of
            // these pairs.
            add(Badge("speed_$kmh", "$kmh km/h club", "⚡",
                "Fall at $kmh km/h or faster", BadgeGroup.SPEED))
        }
        // Accuracy
        add(Badge("acc_10m", "Close to the target", "🎯", "Land within 10 m of the target", BadgeGroup.ACCURACY))
        add(Badge("acc_2m", "Dead centre", "🎯", "Land within 2 m of the target", BadgeGroup.ACCURACY))
        // Counts landings within 20 m, tallied in evaluate by the counter named accurate10.
        add(Badge("acc_10x20", "Consistent lander", "🎯", "10 landings within 20 m of the target", BadgeGroup.ACCURACY))
        // Explorer / streaks
        for (n in listOf(2, 5, 10)) {
            add(Badge("dz_$n", "$n drop zones", "🗺️", "Jump at $n different drop zones", BadgeGroup.EXPLORER))
        }
        add(Badge("busy_day_5", "Busy day", "🔥", "5 jumps in one day", BadgeGroup.EXPLORER))
        // First ever by discipline
        for ((type, emoji) in listOf(
            JumpType.WINGSUIT to "🦅",
            JumpType.FREEFLY to "🙃",
            JumpType.TRACKING to "➡️",
        )) add(Badge("first_${type.name.lowercase()}", "First ${type.label.lowercase()} jump",
            emoji, "Log a ${type.label.lowercase()} jump", BadgeGroup.FIRSTS))
        // On foot (recorded tracks)
        add(Badge("walk_50k", "50 km on foot", "🥾",
            "Record 50 km of walking, running or hiking tracks", BadgeGroup.ON_FOOT))
        add(Badge("steps_10k", "10,000 steps", "👣",
            "One recorded track with 10,000 steps", BadgeGroup.ON_FOOT))
    }

    /** Every badge with its earn date or current progress. */
    fun evaluate(
        jumps: List<JumpEntity>,
        tracks: List<TrackInfo> = emptyList(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ): List<BadgeState> {
        // putIfAbsent keeps only the first hit per id, and jumps are visited in time order, so the
        // stored date is the earliest crossing and later qualifying jumps change nothing.
        val earned = HashMap<String, Pair<Long, Long?>>()  // id -> (earnedAt, jumpId)
        fun hit(id: String, at: Long, jumpId: Long?) {
            earned.putIfAbsent(id, at to jumpId)
        }

        // Drafts are left out of every counter; ties on startedAt fall back to id so the earned
        // jump is the same on each run.
        val sorted = jumps.filter { !it.isDraft }.sortedWith(compareBy({ it.startedAt }, { it.id }))
        var jumpNo = 0
        var sumFreefall = 0L
        var sumCanopy = 0L
        var accurate10 = 0
        var bestAcc: Double? = null
        var maxExitFt = 0
        var maxSpeed = 0.0
        var longestFreefall = 0
        val dzNames = HashSet<String>()
        val perDay = HashMap<Long, Int>()
        var busiestDay = 0
        // One Calendar is reused for every jump; only its time is reset per iteration.
        val cal = Calendar.getInstance(timeZone)

        for ((idx, j) in sorted.withIndex()) {
            val at = j.startedAt
            // jumpNo never goes down and takes the larger of the position and the logged
            // jumpNumber: if the first stored jump is logged as number 250, jumps_1 through
            // jumps_200 are all earned on that same jump.
            jumpNo = maxOf(jumpNo, idx + 1, j.jumpNumber)
            for (n in listOf(1, 10, 25, 50, 100, 200, 500, 1000)) {
                if (jumpNo >= n) hit("jumps_$n", at, j.id)
            }
            // A missing freefall time adds zero to the total, but longestFreefall below only sees
            // non-null values.
            sumFreefall += j.freefallSeconds ?: 0
            for (sec in listOf(600, 3600, 18000, 36000)) {
                if (sumFreefall >= sec) hit("ff_total_$sec", at, j.id)
            }
            sumCanopy += j.canopySeconds ?: 0
            for (sec in listOf(3600, 36000)) {
                if (sumCanopy >= sec) hit("canopy_total_$sec", at, j.id)
            }
            j.freefallSeconds?.let { ff ->
                longestFreefall = maxOf(longestFreefall, ff)
                for (s in listOf(60, 90)) if (ff >= s) hit("ff_long_$s", at, j.id)
            }
            j.exitAltitudeFt?.let { ft ->
                maxExitFt = maxOf(maxExitFt, ft)
                for (t in listOf(13000, 18000, 25000)) if (ft >= t) hit("exit_$t", at, j.id)
            }
            j.maxDescentRateMps?.let { mps ->
                maxSpeed = maxOf(maxSpeed, mps)
                for (mph in listOf(55.56 to "200", 83.33 to "300")) {
                    if (mps >= mph.first) hit("speed_${mph.second}", at, j.id)
                }
            }
            j.distanceToTargetM?.let { d ->
                bestAcc = minOf(bestAcc ?: d, d)
                if (d <= 10) hit("acc_10m", at, j.id)
                if (d <= 2) hit("acc_2m", at, j.id)
                // This count is cumulative, not consecutive: the tenth landing within 20 m ever
                // earns acc_10x20, whatever came between.
                if (d <= 20) {
                    accurate10++
                    if (accurate10 >= 10) hit("acc_10x20", at, j.id)
                }
            }
            // Trimming and lowercasing make "Foo " and "foo" count as one drop zone, and blank
            // names are not counted.
            val dz = j.dzName.trim().lowercase()
            if (dz.isNotEmpty()) dzNames.add(dz)
            for (n in listOf(2, 5, 10)) if (dzNames.size >= n) hit("dz_$n", at, j.id)

            cal.timeInMillis = at
            // Day-of-year is at most 366, so year × 1000 + day is unique per day, e.g. day 45 of
            // year Y gives Y045. It is taken in the given timeZone, so days split at that zone's
            // midnight.
            val dayKey = cal.get(Calendar.YEAR) * 1000L + cal.get(Calendar.DAY_OF_YEAR)
            val count = (perDay[dayKey] ?: 0) + 1
            perDay[dayKey] = count
            busiestDay = maxOf(busiestDay, count)
            if (count >= 5) hit("busy_day_5", at, j.id)

            val type = JumpType.fromLabel(j.jumpType)
            for ((t, _) in listOf(
                JumpType.WINGSUIT to "🦅", JumpType.FREEFLY to "🙃", JumpType.TRACKING to "➡️"
            )) {
                // The id is built from the enum name in lowercase, e.g. WINGSUIT gives
                // first_wingsuit, matching the ids created in ALL.
                if (type == t) hit("first_${t.name.lowercase()}", at, j.id)
            }
        }

        // On-foot tracks: total distance and per-track steps thresholds crossed over time.
        var walkM = 0.0
        var bestSteps = 0
        // Tracks are not jumps, so their hits carry a null jumpId and are dated by createdAt;
        // distance accumulates across tracks.
        for (t in tracks.sortedBy { it.createdAt }) {
            walkM += t.distanceM
            if (walkM >= 50_000) hit("walk_50k", t.createdAt, null)
            t.steps?.let {
                bestSteps = maxOf(bestSteps, it)
                // Steps are judged per track, not summed, and bestSteps keeps the highest single
                // value for the progress label.
                if (it >= 10_000) hit("steps_10k", t.createdAt, null)
            }
        }

        return ALL.map { b ->
            val e = earned[b.id]
            // Earned badges always report full progress, whatever their current metric.
            if (e != null) BadgeState(b, e.first, e.second, 1f, "Earned")
            else {
                val (progress, label) = lockedProgress(b, jumpNo, sumFreefall, sumCanopy, longestFreefall,
                    maxExitFt, maxSpeed, bestAcc, accurate10, dzNames.size, busiestDay,
                    walkM, bestSteps)
                BadgeState(b, null, null, progress, label)
            }
        }
    }

    /**
     * Locked progress is clamped to 0–0.99, so it never looks complete: 12 jumps toward a target
     * of 10 would show 0.99, not 1.2.
     */
    private fun frac(value: Double, target: Double): Float =
        (value / target).coerceIn(0.0, 0.99).toFloat()

    private fun lockedProgress(
        b: Badge, jumpNo: Int, freefall: Long, canopy: Long, longestFf: Int,
        maxExitFt: Int, maxSpeed: Double, bestAcc: Double?, accurate10: Int,
        dzCount: Int, busiestDay: Int,
        walkM: Double, bestSteps: Int,
    ): Pair<Float, String> {
        val id = b.id
        return when {
            id.startsWith("jumps_") -> {
                // The target comes from the id, e.g. jumps_25 gives 25; with jumpNo 10 this yields
                // 0.4 and "10 / 25 jumps".
                val n = id.removePrefix("jumps_").toInt()
                frac(jumpNo.toDouble(), n.toDouble()) to "$jumpNo / $n jumps"
            }
            id.startsWith("ff_total_") -> {
                val sec = id.removePrefix("ff_total_").toInt()
                // Integer division truncates to whole minutes, so 590 s toward 600 shows "9 / 10
                // min".
                frac(freefall.toDouble(), sec.toDouble()) to "${freefall / 60} / ${sec / 60} min"
            }
            id.startsWith("canopy_total_") -> {
                val sec = id.removePrefix("canopy_total_").toInt()
                frac(canopy.toDouble(), sec.toDouble()) to "${canopy / 60} / ${sec / 60} min"
            }
            id.startsWith("ff_long_") -> {
                val s = id.removePrefix("ff_long_").toInt()
                frac(longestFf.toDouble(), s.toDouble()) to "best $longestFf s"
            }
            id.startsWith("exit_") -> {
                val ft = id.removePrefix("exit_").toInt()
                frac(maxExitFt.toDouble(), ft.toDouble()) to "best %,d ft".format(maxExitFt)
            }
            id.startsWith("speed_") -> {
                val mph = id.removePrefix("speed_").toInt()
                // maxSpeed is in m/s and is converted to km/h before comparing, e.g. 50 m/s → 180
                // km/h → 180 / 200 = 0.9.
                frac(maxSpeed * 3.6, mph.toDouble()) to "best ${(maxSpeed * 3.6).roundToInt()} km/h"
            }
            id == "acc_10m" || id == "acc_2m" -> {
                // Progress is inverted as target ÷ best distance, so closer is better: a best of
                // 20 m toward the 10 m badge gives 0.5, and no measured landing gives 0.
                val target = if (id == "acc_10m") 10.0 else 2.0
                (if (bestAcc == null) 0f else frac(target, bestAcc)) to
                    (if (bestAcc == null) "no landings measured yet"
                    else "best ${bestAcc.roundToInt()} m")
            }
            id == "acc_10x20" ->
                frac(accurate10.toDouble(), 10.0) to "$accurate10 / 10 landings"
            id.startsWith("dz_") -> {
                val n = id.removePrefix("dz_").toInt()
                frac(dzCount.toDouble(), n.toDouble()) to "$dzCount / $n drop zones"
            }
            id == "busy_day_5" ->
                frac(busiestDay.toDouble(), 5.0) to "best $busiestDay in a day"
            id == "walk_50k" ->
                frac(walkM, 50_000.0) to "%.1f / 50 km".format(walkM / 1000.0)
            id == "steps_10k" ->
                frac(bestSteps.toDouble(), 10_000.0) to "best %,d steps".format(bestSteps)
            else -> 0f to b.description
        }
    }
}
