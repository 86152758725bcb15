/*
 * Draws 10-character ids uniformly from the 62-symbol alphabet with SecureRandom and builds each
 * id's public link under a base URL.
 */
package com.peldafen.sora.core.share

import java.security.SecureRandom

object ShareIds {
    private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    private val random = SecureRandom()
    /**
     * Matches exactly the ids that next() can produce.
     */
    val PATTERN = Regex("^[A-Za-z0-9]{10}$")

    /** 10-char base62 id. */
    fun next(): String = buildString(10) { repeat(10) { append(ALPHABET[random.nextInt(62)]) } }

    /** Public URL for a share id. */
    fun url(baseUrl: String, id: String) = "${baseUrl.trimEnd('/')}/j/$id"
}
