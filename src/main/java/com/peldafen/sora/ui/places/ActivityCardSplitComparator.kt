/*
 * Orders map entries by their split's seconds, largest first, because it compares b against a.
 */
package com.peldafen.sora.ui.places

import com.peldafen.sora.core.places.ActivitySplit

internal class ActivityCardSplitComparator<T> : Comparator<Map.Entry<T, ActivitySplit>> {
    override fun compare(a: Map.Entry<T, ActivitySplit>, b: Map.Entry<T, ActivitySplit>): Int =
        b.value.seconds.compareTo(a.value.seconds)
}
