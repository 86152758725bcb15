/*
 * Lists the four placemark kinds, each with its display label.
 */
package com.peldafen.sora.core.places

enum class PlaceType(val label: String) { WAYPOINT("Waypoint"), ROUTE("Route"), AREA("Area"), TRACK("Track") }
