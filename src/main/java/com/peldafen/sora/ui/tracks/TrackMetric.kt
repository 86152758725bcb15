/*
 * Names the measures a track can be counted or totalled by, each with a short display label.
 */
package com.peldafen.sora.ui.tracks

enum class TrackMetric(val label: String) {
    DISTANCE("Distance"), DURATION("Time"), GAIN("Climb"), COUNT("Tracks"),
}
