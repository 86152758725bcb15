/*
 * Sorts earned badges first: negating the flag gives them false, which orders before true.
 */
package com.peldafen.sora.ui.profile

import com.peldafen.sora.core.calc.BadgeState

class BadgesSectionByEarned : Comparator<BadgeState> {
    override fun compare(a: BadgeState, b: BadgeState): Int {
        return compareValues(!a.earned, !b.earned)
    }
}
