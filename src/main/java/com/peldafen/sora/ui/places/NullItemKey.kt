package com.peldafen.sora.ui.places

/**
 * Returns null for every item; Nothing? allows no other result.
 */
private object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
