/*
 * Gives each jump discipline a display label and a nominal fall rate in metres per second.
 * fromLabel matches either the label or the constant name, ignoring case, and returns OTHER for
 * null or unmatched text.
 */
package com.peldafen.sora.core.calc

enum class JumpType(val label: String, val fallRateMps: Double) {
    BELLY("Belly", 53.0),
    FREEFLY("Freefly", 70.0),
    TRACKING("Tracking", 45.0),
    ANGLE("Angle", 50.0),
    WINGSUIT("Wingsuit", 20.0),
    HOP_N_POP("Hop & pop", 30.0),
    AFF("AFF", 53.0),
    TANDEM("Tandem", 55.0),
    CRW("CRW", 5.0),
    SPEED("Speed", 120.0),
    OTHER("Other", 53.0);

    companion object {
        fun fromLabel(label: String?): JumpType =
            entries.firstOrNull { it.label.equals(label, ignoreCase = true) || it.name.equals(label, ignoreCase = true) } ?: OTHER
    }
}
