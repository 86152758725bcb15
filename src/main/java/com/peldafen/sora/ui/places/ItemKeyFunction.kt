/*
 * Maps a list index to the key that key gives for the item at that index.
 */
package com.peldafen.sora.ui.places

internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
