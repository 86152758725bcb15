package com.peldafen.sora.ui.map

import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.maps.LayerLook
import com.peldafen.sora.core.maps.MapCatalog
import com.peldafen.sora.core.maps.MapSource
import com.peldafen.sora.core.maps.OverlaySetting
import com.peldafen.sora.core.maps.RouteMapArea

/**
 * Downloads the given area for offline use with the current map config, keeping only the overlays
 * that may be saved offline. If the chosen base can't be saved offline (provider terms), it is
 * downloaded as OpenStreetMap Liberty instead and the returned message says so.
 */

suspend fun AppContainer.downloadMapArea(
    name: String,
    north: Double,
    south: Double,
    east: Double,
    west: Double,
    minZoom: Int,
    maxZoom: Int,
    onError: (String) -> Unit,
): String {
    val settings = this.settings.current()
    val config = settings.mapConfig
    val customSources = settings.customSources
    val base = MapCatalog.find(config.baseId, customSources)
    // An unknown base id counts as not offline-allowed too, so it also falls back to Liberty with
    // the note.
    val (useBaseId, note) = if (base != null && base.offlineAllowed) base.id to null else "ofm-liberty" to
        "Your base map can't be downloaded (provider terms); downloading OpenStreetMap Liberty instead."

    // Overlays whose source can't be found are dropped along with the disallowed ones.
    val saveStyle = config.copy(
        baseId = useBaseId,
        overlays = config.overlays.filter { MapCatalog.find(it.sourceId, customSources)?.offlineAllowed == true },
    )
    val prepared = this.mapStyles.build(saveStyle, customSources)

    // Names come from saveStyle, not config, so the label matches what is saved, such as "Base +
    // Overlay + terrain".
    val layers = buildList {
        MapCatalog.find(saveStyle.baseId, customSources)?.let { add(it) }
        saveStyle.overlays.mapNotNull { MapCatalog.find(it.sourceId, customSources) }.forEach { add(it) }
        if (saveStyle.hillshade) MapCatalog.find("aws-terrarium", customSources)?.let { add(it) }
    }.joinToString(" + ") { it.name }

    this.offlineMaps.download(
        name.ifBlank { "Offline area" }, north, south, east, west, minZoom, maxZoom,
        prepared.uri, layers, onError,
    )
    return note ?: "Downloading “$name”…"
}

/**
 * Downloads the route area once for every base that may be saved offline, carrying the user's
 * overlay settings over to the chosen overlays.
 * Returns the bases that survive the offline-terms check so the caller can say what it actually used.
 */

suspend fun AppContainer.downloadRouteMaps(
    name: String,
    area: RouteMapArea,
    minZoom: Int,
    maxZoom: Int,
    bases: List<MapSource>,
    overlays: List<MapSource>,
    hillshade: Boolean,
    onError: (String) -> Unit,
): List<MapSource> {
    val settings = this.settings.current()
    val current = settings.mapConfig
    val customSources = settings.customSources
    // Computed once and shared by every base's download.
    val rects = area.rectangles()
    // The overlays the user picked, restricted to the ones that may be saved offline.
    val overlayPick = overlays.filter { it.offlineAllowed }
    val terrain = if (hillshade) MapCatalog.find("aws-terrarium", customSources) else null
    val allowed = bases.filter { it.offlineAllowed }
    // Each allowed base is a separate download. With no allowed bases nothing is downloaded and an
    // empty list is returned.
    for (base in allowed) {
        // The current base keeps the look the user set on the live map; any other base gets the default look.
        val baseLook = if (base.id == current.baseId) current.baseLook else LayerLook()
        val saveStyle = current.copy(
            baseId = base.id,
            baseLook = baseLook,
            overlays = overlayPick.map { src ->
                current.overlays.firstOrNull { it.sourceId == src.id } ?: OverlaySetting(src.id)
            },
            hillshade = hillshade,
        )
        val prepared = this.mapStyles.build(saveStyle, customSources)
        // The terrain name appears only when hillshade is on and the source is found.
        val composite = (listOf(base) + overlayPick + listOfNotNull(terrain)).joinToString(" + ") { it.name }
        this.offlineMaps.download(
            "$name · ${base.name}", area.north, area.south, area.east, area.west, minZoom, maxZoom,
            prepared.uri, composite, onError, rectangles = rects,
        )
    }
    return allowed
}
