/*
 * Content type function that returns null for every item, whatever it is.
 */
package com.peldafen.sora.ui.map

private data object NullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
