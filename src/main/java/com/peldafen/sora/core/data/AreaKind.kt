package com.peldafen.sora.core.data

/** Kind of a marked area, with its display label. */
enum class AreaKind(val label: String) {
    /**
     * Labels are display text, separate from the constant names.
     */
    LANDING("Landing area"),
    OUT("Alternate out"),
    HAZARD("Hazard")
}
