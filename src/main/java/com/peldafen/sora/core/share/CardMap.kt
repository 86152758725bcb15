package com.peldafen.sora.core.share

/** The base maps the share card offers. */
enum class CardMap(val label: String, val baseId: String) {
    /**
     * label is display text; baseId is the key naming the base map.
     */
    SATELLITE("Satellite", "esri-imagery"),
    STREETS("Streets", "ofm-liberty"),
    TOPO("Topo", "opentopomap"),
}
