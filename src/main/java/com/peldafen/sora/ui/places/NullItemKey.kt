/*
 * A shared key function that ignores its argument and always returns null.
 */
package com.peldafen.sora.ui.places

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
