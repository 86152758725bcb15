/*
 * Names the two temperature units, each carrying its degree-sign label string.
 */
package com.peldafen.sora.core.calc

enum class TempUnit(val label: String) {
    C("°C"),
    F("°F"),
}
