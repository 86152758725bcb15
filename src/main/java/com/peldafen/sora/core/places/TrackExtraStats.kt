package com.peldafen.sora.core.places

import com.peldafen.sora.core.net.ApiJson
import kotlinx.serialization.Serializable

/** Time, distance and steps spent in one [TrackActivity] during a recording. */
@Serializable
data class ActivitySplit(
    val seconds: Long = 0,
    val distanceM: Double = 0.0,
    val steps: Int = 0,
)

/**
 * Recording facts that the points alone don't hold, stored as JSON in
 * [PlacemarkEntity.statsJson]: the split per detected activity, the max speed and where the
 * steps and elevations came from.
 */
@Serializable
data class TrackExtraStats(
    /** Splits keyed by [TrackActivity] name, so an unknown name from a newer app still loads. */
    val byActivity: Map<String, ActivitySplit> = emptyMap(),
    val maxSpeedMps: Double = 0.0,
    /** Average steps per moving minute; null while unknown. */
    val cadenceSpm: Double? = null,
    val altitudeSource: String = "",
    val stepSource: String = "",
) {
    /** Adds [seconds], [distanceM] and [steps] to the split of [activity]. */
    fun add(activity: TrackActivity, seconds: Long, distanceM: Double, steps: Int): TrackExtraStats {
        val old = byActivity[activity.name] ?: ActivitySplit()
        val split = ActivitySplit(old.seconds + seconds, old.distanceM + distanceM, old.steps + steps)
        return copy(byActivity = byActivity + (activity.name to split))
    }

    /**
     * The moving activity with the most time; STILL never wins, so a track with only stops has
     * none.
     */
    fun dominant(): TrackActivity? = byActivity.entries
        .mapNotNull { (name, split) -> TrackActivity.of(name)?.let { it to split } }
        .filter { (activity, split) -> activity != TrackActivity.STILL && split.seconds > 0 }
        .maxByOrNull { (_, split) -> split.seconds }
        ?.first

    companion object {
        fun encode(stats: TrackExtraStats): String =
            ApiJson.instance.encodeToString(serializer(), stats)

        /** Null for a track without stats or with stats that no longer parse. */
        fun decode(json: String?): TrackExtraStats? = json?.takeIf { it.isNotBlank() }?.let {
            runCatching { ApiJson.instance.decodeFromString(serializer(), it) }.getOrNull()
        }
    }
}
