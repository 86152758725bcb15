/*
 * Defines the actions offered on the map screen. Each action pairs a visible label, a Material
 * icon and a one-line help text. A parser turns stored id strings back into actions.
 */
package com.peldafen.sora.ui.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.ui.graphics.vector.ImageVector

/** An action that can be invoked from the map screen. */
enum class MapAction(
    val label: String,
    val icon: ImageVector,
    val help: String
) {
    LAYERS("Layers", Icons.Filled.Layers,
        "Base map, overlays, weather, hillshade"),
    PLACES("Places", Icons.Filled.Bookmarks,
        "Waypoints, routes, areas, tracks; import / export"),
    ADD("Add", Icons.Filled.AddLocationAlt,
        "Waypoint, route or area"),
    MEASURE("Measure", Icons.Filled.Straighten,
        "Distance and area"),
    PLAN("Plan", Icons.Filled.AltRoute,
        "Plan a route: auto routing, elevation, terrain, 3D"),
    SEARCH("Search", Icons.Filled.Search,
        "Places, coordinates, addresses"),
    TARGET("Go to", Icons.Filled.NearMe,
        "Target finder: coordinates or bearing + distance"),
    RECORD("Record", Icons.Filled.FiberManualRecord,
        "Record a GPS track"),
    TRACKS("Tracks", Icons.Filled.Timeline,
        "Recorded tracks: list, statistics, export"),
    DOWNLOAD("Offline", Icons.Filled.CloudDownload,
        "Download maps for offline use"),
    GRID("Grid", Icons.Filled.GridOn,
        "Coordinate grid"),
    TERRAIN("Contours", Icons.Filled.Terrain,
        "Contour lines and terrain data"),
    COMPASS("Compass", Icons.Filled.Explore,
        "Compass dial, bearing lock and level"),
    /**
     * The label reads Sensors while the constant name is GNSS, and parse only accepts the name.
     */
    GNSS("Sensors", Icons.Filled.SatelliteAlt,
        "GPS satellites, barometer, compass and step sensor"),
    PICTURE("Picture", Icons.Filled.AddPhotoAlternate,
        "Place a picture or scanned chart on the map"),
    WORKSPACES("Workspaces", Icons.Filled.Dashboard,
        "Save and restore map setups"),
    DZ("DZ editor", Icons.Filled.EditLocationAlt,
        "Drop zone, landing areas, target");

    /**
     * parse matches the exact enum constant name, not the label, so "TARGET" resolves but "Go to"
     * does not. Input order and duplicates are kept, so ["GRID", "x", "GRID"] gives [GRID, GRID].
     */
    companion object {
        /** Lenient parse: ids that match no action are skipped. */
        fun parse(ids: List<String>): List<MapAction> =
            ids.mapNotNull { id -> entries.firstOrNull { it.name == id } }
    }
}
