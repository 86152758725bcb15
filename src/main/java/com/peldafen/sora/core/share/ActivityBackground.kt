/*
 * Enumerates four background options, each paired with a readable label string.
 */
package com.peldafen.sora.core.share

enum class ActivityBackground(val label: String) {
    MAP("Map"),
    PHOTO("My photo"),
    DARK("Dark"),
    STICKER("Sticker");
}
