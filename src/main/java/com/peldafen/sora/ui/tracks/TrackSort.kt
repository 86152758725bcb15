/*
 * Lists the orders the track library filter can sort by, each with a display label.
 */
package com.peldafen.sora.ui.tracks

enum class TrackSort(val label: String) {
    DATE("Date"), NAME("Name"), DISTANCE("Distance"), DURATION("Duration"), GAIN("Climb"), NEAREST("Nearest"),
}
