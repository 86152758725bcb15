/*
 * Enumerates the export formats, each with a display label, a file extension without the dot, and
 * a MIME type.
 */
package com.peldafen.sora.core.places.io

enum class ExportFormat(val label: String, val extension: String, val mime: String) {
    GPX("GPX", "gpx", "application/gpx+xml"),
    KML("KML", "kml", "application/vnd.google-earth.kml+xml"),
    KMZ("KMZ", "kmz", "application/vnd.google-earth.kmz"),
    CSV("CSV", "csv", "text/csv"),
    GEOJSON("GeoJSON", "geojson", "application/geo+json"),
    DXF("DXF (CAD, UTM metres)", "dxf", "application/dxf")
}
