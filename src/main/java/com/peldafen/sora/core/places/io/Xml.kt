package com.peldafen.sora.core.places.io

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

internal object Xml {

    /**
     * Parse one XML document. The factory is hardened against DOCTYPE
     * declarations, external entities and entity expansion.
     */
    fun parse(bytes: ByteArray): Element {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        runCatching { factory.isExpandEntityReferences = false }
        return factory.newDocumentBuilder()
            .parse(ByteArrayInputStream(bytes))
            .documentElement
    }

    /** XML-escape for attribute and text values. */
    fun esc(s: String): String = s.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
}
