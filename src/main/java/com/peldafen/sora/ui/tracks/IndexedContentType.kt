/*
 * Maps an index to contentType(items[index]); an index outside items throws.
 */
package com.peldafen.sora.ui.tracks

class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
