package com.peldafen.sora.core.calc

/**
 * Pre-flight Go/No-Go status, evaluated against the pilot's personal [PersonalLimits].
 */
enum class GoStatus { GO, CAUTION, NO_GO, UNKNOWN }
