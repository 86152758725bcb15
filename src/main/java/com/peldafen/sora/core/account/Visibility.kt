package com.peldafen.sora.core.account

/**
 * Who can open a shared link. [id] is the stable string tag; [label] and [help] are display text.
 */
enum class Visibility(val id: String, val label: String, val help: String) {
    /**
     * of() matches these id strings, so changing one makes any stored value with the old id read
     * back as UNLISTED.
     */
    UNLISTED("unlisted", "Anyone with the link", "Not listed anywhere; only people you send the link to"),
    PUBLIC("public", "Public on my profile", "Also listed on your Sora profile page"),
    PRIVATE("private", "Only me", "Visible only when you're signed in"),
    ;
    companion object {
        /** Unknown or null ids fall back to UNLISTED. */
        fun of(id: String?): Visibility = entries.firstOrNull { it.id == id } ?: UNLISTED
    }
}
