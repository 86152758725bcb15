package com.peldafen.sora.core.calc

/** Crosswind side: left, right or none. */
enum class CrosswindSide { LEFT, RIGHT, NONE }
