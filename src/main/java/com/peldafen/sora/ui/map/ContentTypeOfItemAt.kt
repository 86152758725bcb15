/*
 * Adapts a per-item content type function into an index-based lookup over a list.
 */
package com.peldafen.sora.ui.map

private class ContentTypeOfItemAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
