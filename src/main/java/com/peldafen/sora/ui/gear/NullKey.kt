package com.peldafen.sora.ui.gear

/**
 * Default `contentType` for the rig list items: always `null`.
 */
object NullKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item gets the same content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") any: Any?): Any? = null
}
