/*
 * Picks which tracks the filter keeps by origin: all, only recorded, or only imported.
 */
package com.peldafen.sora.ui.tracks

enum class TrackSource(val label: String) { ALL("All"), RECORDED("Recorded"), IMPORTED("Imported") }
