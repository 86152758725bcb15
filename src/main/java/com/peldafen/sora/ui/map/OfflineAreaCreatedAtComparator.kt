package com.peldafen.sora.ui.map

import com.peldafen.sora.core.maps.OfflineArea

/** Newest first (descending by creation time). */
class OfflineAreaCreatedAtComparator : Comparator<OfflineArea> {
    /**
     * Arguments swapped for descending order, and compareValues puts null createdAt last.
     */
    override fun compare(a: OfflineArea, b: OfflineArea): Int =
        compareValues(b.meta.createdAt, a.meta.createdAt)
}
