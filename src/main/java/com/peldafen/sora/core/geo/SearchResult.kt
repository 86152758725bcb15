package com.peldafen.sora.core.geo

import com.peldafen.sora.core.calc.GeoPoint

/** A geocoding hit: a name and detail, its coordinate, and which provider resolved it. */
data class SearchResult(val name: String, val detail: String, val point: GeoPoint, val source: String)
