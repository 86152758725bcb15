package com.peldafen.sora.ui.places

import java.util.Locale

/**
 * A clock-style duration for stats and chart axes: "45:07" under an hour, "2:05:09" from an hour
 * up. Negative input counts as zero.
 */
fun duration(seconds: Long): String {
    val s = seconds.coerceAtLeast(0)
    val h = s / 3600
    val m = s % 3600 / 60
    val sec = s % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
    else String.format(Locale.US, "%d:%02d", m, sec)
}
