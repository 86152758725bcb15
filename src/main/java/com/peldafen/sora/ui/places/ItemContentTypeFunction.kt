/*
 * Maps a list index to the content type that contentType gives for the item at that index.
 */
package com.peldafen.sora.ui.places

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
