package com.peldafen.sora.core.calc

/**
 * A suggested landing pattern: an entry point, a base point and a final point, ending over the
 * target landing point.
 */
data class PatternPlan(
    /** Start of the entry leg. */
    val entry: GeoPoint,
    /** Start of the base leg. */
    val base: GeoPoint,
    /** Start of the final leg. */
    val final: GeoPoint,
    /** Landing point, where the pattern ends. */
    val target: GeoPoint,
    /** Landing heading, degrees normalised to 0..360. */
    val landingHeadingDeg: Double,
    /** Left-hand pattern if true, otherwise right-hand. */
    val leftHand: Boolean,
) {
    /** The four points in flight order, ending at the landing point. */
    val points: List<GeoPoint>
        get() = listOf(entry, base, final, target)
}
