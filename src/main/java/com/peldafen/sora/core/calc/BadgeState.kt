package com.peldafen.sora.core.calc

/**
 * A badge as presented to the user. [earnedAt] and [earnedJumpId] tell when and on which jump
 * it was earned; both are null while locked.
 */
data class BadgeState(
    val badge: Badge,
    val earnedAt: Long?,
    val earnedJumpId: Long?,
    /** Current progress toward the badge. */
    val progress: Float,
    /** Human progress text. */
    val progressText: String,
) {
    /**
     * Earned depends only on earnedAt; earnedJumpId is not checked here.
     */
    val earned: Boolean get() = earnedAt != null
}
