/*
 * Maps a viewport's centre longitude to one of five infrared tile sources: two EUMETSAT WMS layers
 * addressed by bbox, or three NASA GIBS WMTS layers addressed by z/y/x, each with attribution and
 * zoom cap.
 */
package com.peldafen.sora.core.tiles

/**
 * Picks the keyless satellite infrared source for a viewport centred at [longitude]:
 * EUMETSAT MSG/IODC for -30 < lon <= 105; NASA GIBS (Himawari / GOES) everywhere else.
 */
object SatelliteSourcePicker {
    /**
     * The caller fills the bbox placeholder per tile in EPSG:3857; the 256 size matches one tile.
     */
    private fun eumetview(layer: String) =
        "https://view.eumetsat.int/geoserver/wms?service=WMS&version=1.3.0&request=GetMap" +
            "&layers=$layer&styles=&format=image/png&transparent=true" +
            "&crs=EPSG:3857&bbox={bbox-epsg-3857}&width=256&height=256"

    /**
     * WMTS path puts row {y} before column {x}.
     */
    private fun gibs(layer: String) =
        "https://gibs.earthdata.nasa.gov/wmts/epsg3857/best/$layer/default/default/GoogleMapsCompatible_Level6/{z}/{y}/{x}.png"

    fun pick(longitude: Double): SatelliteSource = when {
        longitude > 25 && longitude <= 105 -> SatelliteSource(
            "Meteosat IODC infrared", "Satellite © EUMETSAT",
            eumetview("msg_iodc:ir108"), maxZoom = 9,
        )
        longitude > -30 && longitude <= 25 -> SatelliteSource(
            "Meteosat 0° infrared", "Satellite © EUMETSAT",
            eumetview("msg_fes:ir108"), maxZoom = 9,
        )
        // Must precede the next branch: -170 also satisfies <= -105 but wraps to Himawari; e.g.
        // -75 falls through to GOES-East.
        longitude > 105 || longitude <= -165 -> SatelliteSource(
            "Himawari infrared", "Satellite: NASA GIBS / JMA Himawari",
            gibs("Himawari_AHI_Band13_Clean_Infrared"), maxZoom = 6,
        )
        longitude <= -105 -> SatelliteSource(
            "GOES-West infrared", "Satellite: NASA GIBS / NOAA GOES",
            gibs("GOES-West_ABI_Band13_Clean_Infrared"), maxZoom = 6,
        )
        else -> SatelliteSource(
            "GOES-East infrared", "Satellite: NASA GIBS / NOAA GOES",
            gibs("GOES-East_ABI_Band13_Clean_Infrared"), maxZoom = 6,
        )
    }
}
