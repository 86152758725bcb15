/*
 * Access-ordered map that caches slope feature lists per key.
 */
package com.peldafen.sora.core.geo

import kotlinx.serialization.json.JsonObject

internal class SlopeCache : LinkedHashMap<String, List<JsonObject>>(32, 0.75f, /* accessOrder = */ true) {
    /**
     * Once there are more than 40 entries, the least recently accessed one is dropped.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<JsonObject>>?) = size > 40
}
