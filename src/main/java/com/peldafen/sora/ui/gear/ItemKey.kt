package com.peldafen.sora.ui.gear

/**
 * Maps an item index to the key of the item at that index.
 */
class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<RigSummary>,
) : (Int) -> Any {
    /**
     * index must be within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
