/*
 * Maps an index to key(items[index]), giving a non-null key; an index outside items throws.
 */
package com.peldafen.sora.ui.tracks

class IndexedKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
