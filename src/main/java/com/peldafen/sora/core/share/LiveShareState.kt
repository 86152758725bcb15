package com.peldafen.sora.core.share

/** Current live-share status. */
data class LiveShareState(
    val id: String,
    val url: String,
    val kind: LiveKind,
    val title: String,
    val startedAt: Long,
    val sent: Int = 0,
    val buffered: Int = 0,
    val lastSentAt: Long? = null,
    val error: String? = null,
    val stopAt: Long? = null,
) {
    /** Share message: jump = follow the jump; track = follow the location. */
    fun shareText(owner: String? = null): String {
        val what = if (kind == LiveKind.JUMP) "Follow my jump live" else "Follow my location live"
        // A null or blank owner adds nothing, so the text reads "Follow my jump live on Sora: "
        // plus the url.
        val who = if (owner.isNullOrBlank()) "" else " ($owner)"
        return "$what$who on Sora: $url"
    }
}
