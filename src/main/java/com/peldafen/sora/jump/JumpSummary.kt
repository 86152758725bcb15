package com.peldafen.sora.jump

/**
 * What [JumpPhaseDetector] recorded for one jump, for the landed screen and the draft log entry.
 * Times are epoch millis, heights metres above the ground reference. [exitDetected] is false for
 * a hop, where exit and deploy share one time.
 */
data class JumpSummary(
    val exitDetected: Boolean,
    val canopyDeployed: Boolean,
    val exitTimeMillis: Long?,
    val exitAglM: Double?,
    val deployTimeMillis: Long?,
    val deployAglM: Double?,
    val landingTimeMillis: Long?,
    val maxDescentRateMps: Double,
    val maxAglReachedM: Double,
) {
    /** Exit to deploy, whole seconds; null until both are known. */
    val freefallSeconds: Int?
        get() = if (exitTimeMillis != null && deployTimeMillis != null)
            ((deployTimeMillis - exitTimeMillis).coerceAtLeast(0) / 1000).toInt() else null

    /** Deploy to landing, whole seconds; null until both are known. */
    val canopySeconds: Int?
        get() = if (deployTimeMillis != null && landingTimeMillis != null)
            ((landingTimeMillis - deployTimeMillis).coerceAtLeast(0) / 1000).toInt() else null

    /** A jump happened when an exit was recorded or a canopy opened (a hop or a forced "Canopy open"). */
    fun isJump(): Boolean = exitTimeMillis != null || canopyDeployed
}
