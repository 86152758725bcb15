package com.peldafen.sora.core.places

/**
 * Guesses what the user is doing from the recent ground speed, the step cadence and the height
 * above ground. UI-free and time-injected; one instance per recording.
 *
 * Speed is the median over the last [windowMillis], so a single jumpy fix doesn't flip the mode,
 * and a new mode is taken only after it has been seen for [holdMillis] in a row.
 */
class ActivityClassifier(
    private val windowMillis: Long = 20_000L,
    private val holdMillis: Long = 15_000L,
) {
    private val speeds = ArrayDeque<Pair<Long, Double>>()
    private var current = TrackActivity.STILL
    private var candidate: TrackActivity? = null
    private var candidateSince = 0L

    /**
     * Feeds one fix: [timeMillis], cadence [spm] (null without a step source), ground
     * [speedMps] and height above ground [aglM] (null when no terrain is known). Returns the
     * activity in effect.
     */
    fun update(timeMillis: Long, spm: Double?, speedMps: Double, aglM: Double?): TrackActivity {
        speeds.addLast(timeMillis to speedMps)
        while (speeds.size > 1 && timeMillis - speeds.first().first > windowMillis) speeds.removeFirst()
        val seen = classify(median(), spm, aglM)
        if (seen == current) {
            candidate = null
        } else if (seen != candidate) {
            candidate = seen
            candidateSince = timeMillis
        } else if (timeMillis - candidateSince >= holdMillis) {
            current = seen
            candidate = null
        }
        return current
    }

    private fun median(): Double {
        val sorted = speeds.map { it.second }.sorted()
        return sorted[sorted.size / 2]
    }

    private fun classify(speed: Double, spm: Double?, aglM: Double?): TrackActivity = when {
        // Well above the ground and fast: only an aircraft does both.
        aglM != null && aglM > 150.0 && speed > 20.0 -> TrackActivity.FLY
        speed > 60.0 -> TrackActivity.FLY
        speed < STILL_MPS -> TrackActivity.STILL
        // A steady step rhythm means on foot, whatever GPS speed noise says.
        spm != null && spm >= RUN_SPM && speed < 7.0 -> TrackActivity.RUN
        spm != null && spm >= WALK_SPM && speed < 3.0 -> TrackActivity.WALK
        speed > 14.0 -> TrackActivity.DRIVE
        // Moving faster than a jog without steps (or without a step source).
        speed > 4.5 -> if (spm != null && spm >= WALK_SPM) TrackActivity.RUN else TrackActivity.CYCLE
        speed > 2.5 -> if (spm == null || spm >= WALK_SPM) TrackActivity.RUN else TrackActivity.CYCLE
        else -> TrackActivity.WALK
    }

    companion object {
        /** Median speed below this (m/s) counts as standing still. */
        const val STILL_MPS = 0.4
        const val WALK_SPM = 60.0
        const val RUN_SPM = 140.0
    }
}
