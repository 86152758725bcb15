package com.peldafen.sora.core.share

/** One figure on an activity card: its caption and its already formatted value. */
data class ActivityStat(val label: String, val value: String)
