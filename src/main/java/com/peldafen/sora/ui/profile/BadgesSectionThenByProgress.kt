/*
 * Breaks ties of a wrapped comparator by progress, highest first.
 */
package com.peldafen.sora.ui.profile

import com.peldafen.sora.core.calc.BadgeState

class BadgesSectionThenByProgress(private val comparator: Comparator<BadgeState>) : Comparator<BadgeState> {
    override fun compare(a: BadgeState, b: BadgeState): Int {
        val res = comparator.compare(a, b)
        // Progress is compared only when the wrapped comparator reports a tie.
        if (res != 0) return res
        return compareValues(b.progress, a.progress) // highest progress first
    }
}
