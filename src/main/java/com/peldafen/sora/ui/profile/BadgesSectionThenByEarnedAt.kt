/*
 * Breaks ties of a wrapped comparator by earnedAt, newest first.
 */
package com.peldafen.sora.ui.profile

import com.peldafen.sora.core.calc.BadgeState

class BadgesSectionThenByEarnedAt(private val comparator: Comparator<BadgeState>) : Comparator<BadgeState> {
    override fun compare(a: BadgeState, b: BadgeState): Int {
        val res = comparator.compare(a, b)
        if (res != 0) return res
        // A null earnedAt counts as 0, so it sorts after later times.
        return compareValues(b.earnedAt ?: 0, a.earnedAt ?: 0)
    }
}
