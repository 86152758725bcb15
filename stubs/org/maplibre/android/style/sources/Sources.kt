// Stand-in for MapLibre Android's style sources (org.maplibre.android.style.sources): the data the
// app hands to the native renderer (which does not load here) is kept on the source as given.
package org.maplibre.android.style.sources

import android.graphics.Bitmap
import org.maplibre.android.geometry.LatLngQuad

/** A style source: an id and its type as named in style JSON. */
open class Source(val id: String, val type: String)

/** GeoJSON data, inline or by URL. */
class GeoJsonSource @JvmOverloads constructor(id: String, geoJson: String? = null) : Source(id, "geojson") {
    private var data: String? = geoJson

    /** The GeoJSON last set, or null if the source takes its data from [url]. */
    val geoJson: String? get() = data
    var url: String? = null

    fun setGeoJson(json: String) {
        data = json
    }
}

/** A TileJSON description of raster tiles. */
class TileSet(val tilejson: String, vararg tiles: String) {
    val tiles: List<String> = tiles.toList()
    private var min = 0f
    private var max = 22f
    val minZoom: Float get() = min
    val maxZoom: Float get() = max

    fun setMinZoom(z: Float) { min = z }
    fun setMaxZoom(z: Float) { max = z }
}

/** Raster tiles from URL templates or a TileJSON/MBTiles URL. */
class RasterSource internal constructor(
    id: String,
    val tiles: List<String>,
    val url: String?,
    val tileSize: Int,
    val maxZoom: Float = 22f,
) : Source(id, "raster") {
    constructor(id: String, tileSet: TileSet, tileSize: Int) : this(id, tileSet.tiles, null, tileSize, tileSet.maxZoom)
    constructor(id: String, uri: String, tileSize: Int) : this(id, emptyList(), uri, tileSize)
}

/** A bitmap pinned to four corners. */
class ImageSource(id: String, val coordinates: LatLngQuad, val bitmap: Bitmap) : Source(id, "image")
