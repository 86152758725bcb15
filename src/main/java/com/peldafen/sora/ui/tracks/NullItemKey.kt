/*
 * Returns null for every argument, whatever its value.
 */
package com.peldafen.sora.ui.tracks

object NullItemKey : (Any?) -> Any? {
    override fun invoke(any: Any?): Any? = null
}
