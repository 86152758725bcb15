/*
 * Formats planner values as display strings (durations, grades, clock times, colors, climb and
 * descent), with the clock formats following the device's default locale.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.ui.graphics.Color

import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

object PlanFormat {
    fun duration(seconds: Double): String {
        val minutes = (seconds / 60.0).roundToInt()
        // Under an hour shows rounded minutes; otherwise it shows hours and zero-padded minutes,
        // e.g. 3750 s rounds to 63 min and shows as 1 h 03.
        return if (minutes < 60) "$minutes min" else "${minutes / 60} h %02d".format(minutes % 60)
    }

    fun grade(pct: Double): String = "%.0f %%".format(pct)

    fun signedGrade(pct: Double): String {
        // Values from −0.5 to 0.5 inclusive get no sign, and negatives use a minus-sign character
        // rather than a hyphen.
        val sign = if (pct > 0.5) "+" else if (pct < -0.5) "\u2212" else ""
        return sign + "%.0f %%".format(abs(pct))
    }

    fun clock(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

    fun dayClock(millis: Long): String = SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()).format(Date(millis))

    fun color(hex: String): Color = Color(android.graphics.Color.parseColor(hex))

    fun climb(
        m: Double?,
        u: UnitPrefs,
    ): String = if (m != null) "\u2191 ${Units.altitudeFromMeters(m, u)}" else "\u2191 \u2014"

    fun descent(
        m: Double?,
        u: UnitPrefs,
    ): String = if (m != null) "\u2193 ${Units.altitudeFromMeters(m, u)}" else "\u2193 \u2014"
}
