package com.peldafen.sora.core.maps

/** Built-in map bases and overlays. These are always available; custom sources
 *  passed in by the caller are merged in at lookup time. */
object MapCatalog {
    /**
     * Must equal the id of the RASTER_DEM entry in BUILT_IN; bases and overlays never list that
     * entry, so it is reachable only through find.
     */
    const val DEM_ID = "aws-terrarium"
    /** Id of the default base source. */
    const val DEFAULT_BASE = "ofm-liberty"
    private const val OSM_ATTR = "© OpenStreetMap contributors"
    /**
     * Shared by every OpenFreeMap entry, the vector bases and the roads-and-names overlay alike.
     */
    private const val OFM_ATTR = "OpenFreeMap © OpenMapTiles © OpenStreetMap contributors"

    /**
     * Order matters. Lookups scan this list before custom sources, and bases and overlays keep
     * this order. A custom source that reuses a built-in id is therefore never returned by find.
     * Entries with a region other than "World" cover only that region, and offlineAllowed marks
     * the sources whose flag is set here.
     */
    val BUILT_IN: List<MapSource> = listOf(
        // OSM vector styles via OpenFreeMap.
        MapSource("ofm-liberty", "OpenStreetMap — Liberty", SourceKind.VECTOR_STYLE,
            "https://tiles.openfreemap.org/styles/liberty", OFM_ATTR, maxZoom = 20,
            offlineAllowed = true, category = "Street & terrain"),
        MapSource("ofm-bright", "OpenStreetMap — Bright", SourceKind.VECTOR_STYLE,
            "https://tiles.openfreemap.org/styles/bright", OFM_ATTR, maxZoom = 20,
            offlineAllowed = true, category = "Street & terrain"),
        MapSource("ofm-positron", "OpenStreetMap — Light", SourceKind.VECTOR_STYLE,
            "https://tiles.openfreemap.org/styles/positron", OFM_ATTR, maxZoom = 20,
            offlineAllowed = true, category = "Street & terrain"),
        MapSource("ofm-dark", "OpenStreetMap — Dark (night)", SourceKind.VECTOR_STYLE,
            "https://tiles.openfreemap.org/styles/dark", OFM_ATTR, maxZoom = 20,
            offlineAllowed = true, category = "Street & terrain"),

        // Satellite: Sentinel-2 cloudless mosaics (EOX).
        MapSource("eox-s2-2016", "Satellite — Sentinel-2 (EOX, 10 m)", SourceKind.RASTER,
            "https://tiles.maps.eox.at/wmts/1.0.0/s2cloudless_3857/default/g/{z}/{y}/{x}.jpg",
            "Sentinel-2 cloudless — s2maps.eu by EOX IT Services GmbH (contains modified Copernicus Sentinel data 2016 & 2017), CC BY 4.0",
            maxZoom = 14, offlineAllowed = true, category = "Satellite"),

        // Esri World Imagery: high-resolution satellite/aerial imagery.
        MapSource("esri-imagery", "Satellite — Esri World Imagery (high-res)", SourceKind.RASTER,
            "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}",
            "Imagery © Esri, Maxar, Earthstar Geographics and the GIS User Community", maxZoom = 19,
            category = "Satellite"),
        MapSource("eox-s2-2023", "Satellite — Sentinel-2 2023 (EOX, non-commercial)", SourceKind.RASTER,
            "https://tiles.maps.eox.at/wmts/1.0.0/s2cloudless-2023_3857/default/g/{z}/{y}/{x}.jpg",
            "Sentinel-2 cloudless 2023 — s2maps.eu by EOX IT Services GmbH, CC BY-NC-SA 4.0",
            maxZoom = 14, category = "Satellite"),

        // Raster street and topo maps.
        MapSource("opentopomap", "Topo — OpenTopoMap", SourceKind.RASTER,
            "https://tile.opentopomap.org/{z}/{x}/{y}.png",
            "© OpenStreetMap contributors, SRTM | style © OpenTopoMap (CC-BY-SA)", maxZoom = 17,
            category = "Street & terrain"),
        MapSource("osm-standard", "OpenStreetMap — Standard (raster)", SourceKind.RASTER,
            "https://tile.openstreetmap.org/{z}/{x}/{y}.png",
            "© OpenStreetMap contributors", maxZoom = 19, category = "Street & terrain"),

        // National raster maps, each tagged with the region it covers.
        MapSource("usgs-topo", "USGS Topo (USA)", SourceKind.RASTER,
            "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}",
            "USGS The National Map", maxZoom = 16, offlineAllowed = true,
            region = "USA", category = "National"),
        MapSource("usgs-imagery", "USGS Imagery (USA)", SourceKind.RASTER,
            "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryOnly/MapServer/tile/{z}/{y}/{x}",
            "USGS The National Map", maxZoom = 16, offlineAllowed = true,
            region = "USA", category = "National"),
        MapSource("swisstopo", "SwissTopo (Switzerland)", SourceKind.RASTER,
            "https://wmts.geo.admin.ch/1.0.0/ch.swisstopo.pixelkarte-farbe/default/current/3857/{z}/{x}/{y}.jpeg",
            "© swisstopo", maxZoom = 18,
            region = "Switzerland", category = "National"),
        MapSource("kartverket", "Kartverket Topo (Norway)", SourceKind.RASTER,
            "https://cache.kartverket.no/v1/wmts/1.0.0/topo/default/webmercator/{z}/{y}/{x}.png",
            "© Kartverket (CC BY 4.0)", maxZoom = 18,
            region = "Norway", category = "National"),
        // GSI standard map (Japan).
        MapSource("gsi-std", "GSI Standard (Japan)", SourceKind.RASTER,
            "https://cyberjapandata.gsi.go.jp/xyz/std/{z}/{x}/{y}.png", "© GSI Japan", maxZoom = 18,
            region = "Japan", category = "National"),

        // Label / reference overlays.
        MapSource("esri-labels", "Place names & borders (Esri)", SourceKind.RASTER,
            "https://server.arcgisonline.com/ArcGIS/rest/services/Reference/World_Boundaries_and_Places/MapServer/tile/{z}/{y}/{x}",
            "Labels © Esri", maxZoom = 19, overlay = true, category = "Overlay"),
        MapSource("esri-roads", "Roads (Esri)", SourceKind.RASTER,
            "https://server.arcgisonline.com/ArcGIS/rest/services/Reference/World_Transportation/MapServer/tile/{z}/{y}/{x}",
            "Roads © Esri", maxZoom = 19, overlay = true, category = "Overlay"),
        // OSM roads and names as a vector overlay (same OpenFreeMap source as the vector bases).
        MapSource("ofm-overlay", "OpenStreetMap roads & names on satellite", SourceKind.VECTOR_STYLE,
            "https://tiles.openfreemap.org/planet", OFM_ATTR, maxZoom = 20, overlay = true,
            offlineAllowed = true, category = "Overlay"),

        // Terrain elevation (Terrarium-encoded DEM) tiles.
        MapSource("aws-terrarium", "Terrain elevation (AWS Terrain Tiles)", SourceKind.RASTER_DEM,
            "https://s3.amazonaws.com/elevation-tiles-prod/terrarium/{z}/{x}/{y}.png",
            "Terrain: AWS Terrain Tiles (SRTM, GMTED, ETOPO1, USGS 3DEP)", maxZoom = 14, overlay = true,
            offlineAllowed = true, category = "Overlay"),
    )

    /**
     * Built-ins win on id clashes. Returns null when neither the built-ins nor custom contain id,
     * including for an empty id.
     */
    fun find(id: String, custom: List<MapSource>): MapSource? =
        (BUILT_IN + custom).firstOrNull { it.id == id }

    /**
     * Everything not flagged as an overlay. The DEM is excluded explicitly, so it stays out even
     * if a custom DEM source leaves overlay false. Never empty while BUILT_IN keeps its
     * non-overlay entries, whatever custom holds.
     */
    fun bases(custom: List<MapSource>): List<MapSource> =
        (BUILT_IN + custom).filter { !it.overlay && it.kind != SourceKind.RASTER_DEM }

    /**
     * The DEM entry is flagged overlay = true but is still filtered out here, so terrain never
     * shows as a selectable overlay.
     */
    fun overlays(custom: List<MapSource>): List<MapSource> =
        (BUILT_IN + custom).filter { it.overlay && it.kind != SourceKind.RASTER_DEM }
}
