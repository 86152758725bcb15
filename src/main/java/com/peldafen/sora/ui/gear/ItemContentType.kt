package com.peldafen.sora.ui.gear

/** Maps an item index to the content type of the item at that index. */
class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<RigSummary>,
) : (Int) -> Any? {
    /**
     * Same index bounds as ItemKey; the result depends only on the item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
