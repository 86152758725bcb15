package com.peldafen.sora.core.share

/** Outcome of sharing a jump: its URL, whether it was uploaded, and a status message. */
data class ShareResult(val url: String, val uploaded: Boolean, val message: String)
