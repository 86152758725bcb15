package com.peldafen.sora.core.geo

// LRU of recently decoded DEM grids, keyed "x/y".
internal class TileCache : LinkedHashMap<String, DoubleArray>(16, 0.75f, /* accessOrder = */ true) {
    /**
     * Each grid is 256 * 256 * 8 bytes, which is 512 KiB, so 12 grids use about 6 MiB.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DoubleArray>?) = size > 12
}
