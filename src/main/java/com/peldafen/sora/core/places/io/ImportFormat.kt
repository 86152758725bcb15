/*
 * Lists the importable file formats, each with a label for display.
 */
package com.peldafen.sora.core.places.io

enum class ImportFormat(val label: String) {
    GPX("GPX"), KML("KML"), KMZ("KMZ"), CSV("CSV / TSV"),
    GEOJSON("GeoJSON"), IGC("IGC (flight log)"), LOC("Geocaching LOC"),
    OZI_WPT("OziExplorer waypoints"), OZI_PLT("OziExplorer track"),
    SHP("Shapefile (zip)"),
}
