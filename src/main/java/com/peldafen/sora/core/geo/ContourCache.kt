/*
 * Access-ordered map that caches contour feature lists per key.
 */
package com.peldafen.sora.core.geo

import kotlinx.serialization.json.JsonObject

internal class ContourCache : LinkedHashMap<String, List<JsonObject>>(32, 0.75f, /* accessOrder = */ true) {
    /**
     * Checked after each insert; a 41st entry evicts the least recently accessed one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<JsonObject>>?) = size > 40
}
