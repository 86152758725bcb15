package com.peldafen.sora.core.maps

/** Abstract map source kinds. */
enum class SourceKind { VECTOR_STYLE, RASTER, RASTER_DEM, MBTILES }
