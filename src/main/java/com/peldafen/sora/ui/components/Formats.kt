package com.peldafen.sora.ui.components

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Date and time text for the screens, in the device's locale and time zone unless named. */
object Formats {
    private val dateFmt = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    private val dateTimeFmt = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm")

    // The zone is read on each call so a change of the device's zone shows at once.
    private fun local(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())

    /** A day, such as "12 Mar 2025". */
    fun date(millis: Long): String = dateFmt.format(local(millis))

    /** A day and a clock time, such as "12 Mar 2025, 14:05". */
    fun dateTime(millis: Long): String = dateTimeFmt.format(local(millis))

    /** A 24-hour clock time, such as "14:05". */
    fun time(millis: Long): String = timeFmt.format(local(millis))

    /**
     * The clock time at a place whose offset from UTC is [utcOffsetSeconds], for forecast hours
     * that belong to the drop zone's day rather than the phone's.
     */
    fun hourAtOffset(epochSec: Long, utcOffsetSeconds: Int): String =
        timeFmt.format(Instant.ofEpochSecond(epochSec).atOffset(ZoneOffset.ofTotalSeconds(utcOffsetSeconds)))
}
