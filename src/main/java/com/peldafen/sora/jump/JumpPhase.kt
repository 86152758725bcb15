package com.peldafen.sora.jump

/** Coarse phase of a skydive, with a display label. */
enum class JumpPhase(val label: String) {
    /**
     * Listed in the order a jump moves through them.
     */
    GROUND("Ground"),
    CLIMB("Climb"),
    FREEFALL("Freefall"),
    CANOPY("Canopy"),
    LANDED("Landed"),
}
