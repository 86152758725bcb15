package com.peldafen.sora.core.maps

/** The two plan overlays, each its own GeoJSON collection, so the dashed
 * paint is one uniform dasharray. */
data class PlanLayersJson(val solid: String, val dashed: String) {
    companion object {
        /**
         * Both collections are empty, for when there is no plan to draw.
         */
        val EMPTY = PlanLayersJson(GeoJson.EMPTY, GeoJson.EMPTY)
    }
}
