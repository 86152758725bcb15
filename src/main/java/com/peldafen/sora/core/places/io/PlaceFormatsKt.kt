/*
 * Provides DOM element lookups by tag name that ignore namespace prefixes.
 */
@file:JvmName("PlaceFormatsKt")

package com.peldafen.sora.core.places.io

/**
 * When localName is null, the prefix is cut from nodeName, so "gpx:wpt" becomes "wpt" and "wpt"
 * stays "wpt".
 */
internal val org.w3c.dom.Element.tag: String get() = localName ?: nodeName.substringAfter(':')

/**
 * Returns only direct element children, in document order; a null name returns all of them.
 */
internal fun org.w3c.dom.Element.kids(name: String? = null): List<org.w3c.dom.Element> {
    val out = mutableListOf<org.w3c.dom.Element>()
    val list = childNodes
    for (i in 0 until list.length) {
        val n = list.item(i)
        if (n.nodeType != org.w3c.dom.Node.ELEMENT_NODE) continue
        if (name == null || (n as org.w3c.dom.Element).tag == name) out.add(n as org.w3c.dom.Element)
    }
    return out
}

internal fun org.w3c.dom.Element.kid(name: String): org.w3c.dom.Element? = kids(name).firstOrNull()

/**
 * Returns null when the first matching child is absent or holds only whitespace.
 */
internal fun org.w3c.dom.Element.kidText(name: String): String? =
    kid(name)?.textContent?.trim()?.takeIf { it.isNotEmpty() }

/** Depth-first search for descendants by tag, namespace- and prefix-agnostic. */
internal fun org.w3c.dom.Element.descendants(name: String): List<org.w3c.dom.Element> {
    val out = mutableListOf<org.w3c.dom.Element>()
    // Pre-order walk that excludes the starting element itself.
    fun walk(e: org.w3c.dom.Element) {
        for (k in e.kids()) {
            if (k.tag == name) out.add(k)
            walk(k)
        }
    }
    walk(this)
    return out
}
