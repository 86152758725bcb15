package com.peldafen.sora.ui.places

/** Place sort options. */
internal enum class PlaceSort(val label: String) { NAME("Name"), DISTANCE("Nearest"), RECENT("Recent") }
