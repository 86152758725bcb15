/*
 * Converts colors between KML's eight-hex-digit aabbggrr strings and uppercase #RRGGBB strings.
 * fromKml checks the digits and reorders the bytes, dropping alpha. toKml first runs normalize,
 * which accepts six- or three-digit hex with or without # or a color name from a fixed table.
 * Input that toKml cannot read falls back to #FF8A00 instead of failing.
 */
package com.peldafen.sora.core.places.io

import java.util.Locale

/**
 * KML 为 aabbggrr（alpha/blue/green/red，字节逆序）；Sora 统一为带 # 的 RRGGBB。
 * 非标准/无法识别的颜色返回 null；Android-free。
 */
object Colors {

    /**
     * Keys are lowercase names, and values are already in the uppercase #RRGGBB form that
     * normalize returns.
     */
    private val NAMED: Map<String, String> = mapOf(
        "black" to "#000000", "darkred" to "#8B0000", "darkgreen" to "#006400",
        "darkyellow" to "#B5B820", "darkblue" to "#00008B", "darkmagenta" to "#8B008B",
        "darkcyan" to "#008B8B", "lightgray" to "#D3D3D3", "darkgray" to "#A9A9A9",
        "red" to "#FF0000", "green" to "#00FF00", "yellow" to "#FFFF00", "blue" to "#0000FF",
        "magenta" to "#FF00FF", "cyan" to "#00FFFF", "white" to "#FFFFFF",
        "orange" to "#FF8A00", "purple" to "#800080",
    )

    /** 把 KML 8 位 aabbggrr 颜色转为 Sora #RRGGBB；非法返回 null。 */
    fun fromKml(abgr: String?): String? {
        if (abgr == null) return null
        val digits = abgr.trim().removePrefix("#")
        // The digits must be exactly eight hex characters, so "ff0000ff" gives bb "00", gg "00",
        // rr "ff" and returns "#FF0000".
        if (digits.length != 8 || !digits.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) return null
        // 前两位透明度丢弃
        val bb = digits.substring(2, 4)
        val gg = digits.substring(4, 6)
        val rr = digits.substring(6, 8)
        return "#$rr$gg$bb".uppercase(Locale.US)
    }

    /** 把 Sora 颜色（#rrggbb / #rgb / 英文色名）转为 KML 8 位 aabbggrr（alpha 固定 ff）。 */
    fun toKml(rgb: String?): String {
        // Null or unreadable input recurses on "#FF8A00", which always normalizes, giving
        // "ff008aff".
        val norm = normalize(rgb) ?: return toKml("#FF8A00")
        val d = norm.removePrefix("#") // 6 位 rrggbb
        val rr = d.substring(0, 2)
        val gg = d.substring(2, 4)
        val bb = d.substring(4, 6)
        return ("ff$bb$gg$rr").lowercase(Locale.US)
    }

    /** 归一到 #RRGGBB（大写）；支持 #rgb/rgb、#rrggbb/rrggbb、英文色名；非法返回 null。 */
    fun normalize(c: String?): String? {
        if (c == null) return null
        val s = c.trim().removePrefix("#")
        if (s.length == 6 && s.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
            return "#${s.uppercase(Locale.US)}"
        }
        if (s.length == 3 && s.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
            // Each digit is doubled, so "#f80" becomes "ff8800" and then "#FF8800".
            val six = s.map { "$it$it" }.joinToString("")
            return "#${six.uppercase(Locale.US)}"
        }
        // Lowercasing the key lets "Red" match, and unknown names return null.
        return NAMED[s.lowercase(Locale.US)]
    }
}
