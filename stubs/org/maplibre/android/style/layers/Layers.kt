// Stand-in for MapLibre Android's style layers (org.maplibre.android.style.layers): each layer keeps
// its id, source and the properties set on it, for the native renderer that does not load here.
package org.maplibre.android.style.layers

/** A style layer; [properties] holds layout and paint values by their style-spec names. */
open class Layer(val id: String, val type: String, val sourceId: String?) {
    val properties: MutableMap<String, Any?> = linkedMapOf()

    open fun withProperties(vararg values: PropertyValue<*>): Layer = apply {
        values.forEach { properties[it.name] = it.value }
    }
}

class RasterLayer(id: String, sourceId: String) : Layer(id, "raster", sourceId) {
    override fun withProperties(vararg values: PropertyValue<*>): RasterLayer = apply { super.withProperties(*values) }
}

/** One layout or paint value under its style-spec name. */
data class PropertyValue<T>(val name: String, val value: T)

object PropertyFactory {
    @JvmStatic fun rasterOpacity(value: Float) = PropertyValue("raster-opacity", value)
    @JvmStatic fun rasterFadeDuration(value: Float) = PropertyValue("raster-fade-duration", value)
}
