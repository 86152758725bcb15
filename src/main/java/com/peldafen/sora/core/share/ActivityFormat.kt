package com.peldafen.sora.core.share

/** Export sizes for activity cards. */
enum class ActivityFormat(val label: String, val width: Int, val height: Int) {
    /**
     * All three share a 1080 px width; height alone sets the aspect ratio.
     */
    STORY("Story 9:16", 1080, 1920),
    POST("Post 4:5", 1080, 1350),
    SQUARE("Square", 1080, 1080),
}
