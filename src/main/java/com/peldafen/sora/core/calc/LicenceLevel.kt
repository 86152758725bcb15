/*
 * Licence grades, declared STUDENT through D, each carrying a display label.
 */
package com.peldafen.sora.core.calc

enum class LicenceLevel(val label: String) {
    STUDENT("Student"),
    A("A licence"),
    B("B licence"),
    C("C licence"),
    D("D licence"),
}
