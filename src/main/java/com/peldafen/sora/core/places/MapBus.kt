package com.peldafen.sora.core.places

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Map event bus: writers set [focus]/[target]; the map reads them.
 */
class MapBus {
    /** Request the map to frame these points and select a placemark ([placemarkId]) if given.
     *  [MapFocus.stamp] makes re-selecting the same point an "event". */
    val focus = MutableStateFlow<MapFocus?>(null)
    /** Start in-map guidance to this target. */
    val target = MutableStateFlow<NavTarget?>(null)
}
