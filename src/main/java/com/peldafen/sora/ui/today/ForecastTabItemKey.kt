package com.peldafen.sora.ui.today

import com.peldafen.sora.core.weather.HourVerdict

// Maps a list index to the key of the forecast hour at that index.
internal class ForecastTabItemKey(private val key: (HourVerdict) -> Any, private val items: List<HourVerdict>) : (Int) -> Any {
    /**
     * Index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
