/*
 * Bounded cache of routed legs; each method locks the instance, and snapshot copies entries from
 * least to most recently used.
 */
package com.peldafen.sora.core.plan

class LegCache(private val max: Int) {
    private val map = object : LinkedHashMap<LegKey, RoutedLeg>(16, 0.75f, true) {
        // With max 3, adding a fourth key evicts the entry least recently read or written.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<LegKey, RoutedLeg>?) = size > max
    }

    @Synchronized operator fun get(key: LegKey): RoutedLeg? = map[key]
    @Synchronized operator fun set(key: LegKey, leg: RoutedLeg) { map[key] = leg }
    @Synchronized fun clear() = map.clear()
    @Synchronized fun snapshot(): Map<LegKey, RoutedLeg> = LinkedHashMap(map)
}
