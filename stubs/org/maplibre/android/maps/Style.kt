// Stand-in for MapLibre Android's Style (org.maplibre.android.maps.Style). The real style lives in the
// native renderer, which does not load here; this one parses the style JSON into its sources and
// layers and keeps what the app adds and removes at run time.
package org.maplibre.android.maps

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.Source

/** A loaded style: the JSON it came from, its sources and its layers (bottom first). */
class Style internal constructor(val uri: String?, val json: String) {
    private val sourceMap = linkedMapOf<String, Source>()
    private val layerList = mutableListOf<Layer>()

    /** Always true once a style is handed out: parsing is the whole load. */
    val isFullyLoaded: Boolean = true

    val sources: List<Source> get() = sourceMap.values.toList()
    val layers: List<Layer> get() = layerList.toList()

    fun getSource(id: String): Source? = sourceMap[id]
    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    fun addSource(source: Source) {
        check(source.id !in sourceMap) { "Source ${source.id} already exists" }
        sourceMap[source.id] = source
    }

    /** As in MapLibre, a source still used by a layer stays. */
    fun removeSource(id: String): Boolean {
        if (layerList.any { it.sourceId == id }) return false
        return sourceMap.remove(id) != null
    }

    fun addLayer(layer: Layer) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layerList += layer
    }

    fun addLayerBelow(layer: Layer, below: String) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        val i = layerList.indexOfFirst { it.id == below }
        if (i < 0) layerList += layer else layerList.add(i, layer)
    }

    fun addLayerAbove(layer: Layer, above: String) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        val i = layerList.indexOfFirst { it.id == above }
        if (i < 0) layerList += layer else layerList.add(i + 1, layer)
    }

    fun removeLayer(id: String): Boolean = layerList.removeAll { it.id == id }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    /** Names the style to load: a URI (file://, asset://, http(s)://) or the JSON itself. */
    class Builder {
        var uri: String? = null
            private set
        var json: String? = null
            private set

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
        fun fromUrl(url: String): Builder = apply { this.uri = url }
        fun fromJson(json: String): Builder = apply { this.json = json }
    }

    companion object {
        private val parser = Json { ignoreUnknownKeys = true; isLenient = true }

        /** Reads sources and layers from style JSON; throws if it is not a style object. */
        internal fun parse(uri: String?, json: String): Style {
            val root = parser.parseToJsonElement(json).jsonObject
            val style = Style(uri, json)
            (root["sources"] as? JsonObject)?.forEach { (id, el) ->
                val o = el as? JsonObject ?: return@forEach
                val type = (o["type"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                style.sourceMap[id] = when (type) {
                    "geojson" -> GeoJsonSource(id).apply {
                        when (val data = o["data"]) {
                            is JsonPrimitive -> url = data.contentOrNull
                            null -> Unit
                            else -> setGeoJson(data.toString())
                        }
                    }
                    "raster" -> RasterSource(
                        id,
                        (o["tiles"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
                        (o["url"] as? JsonPrimitive)?.contentOrNull,
                        (o["tileSize"] as? JsonPrimitive)?.intOrNull ?: 512,
                    )
                    else -> Source(id, type)
                }
            }
            (root["layers"] as? JsonArray)?.forEach { el ->
                val o = el as? JsonObject ?: return@forEach
                val id = (o["id"] as? JsonPrimitive)?.contentOrNull ?: return@forEach
                val type = (o["type"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                val source = (o["source"] as? JsonPrimitive)?.contentOrNull
                val layer = if (type == "raster" && source != null) RasterLayer(id, source) else Layer(id, type, source)
                listOf("layout", "paint").forEach { part ->
                    (o[part] as? JsonObject)?.forEach { (k, v) -> layer.properties[k] = v }
                }
                o["filter"]?.let { layer.properties["filter"] = it }
                style.layerList += layer
            }
            return style
        }
    }
}
