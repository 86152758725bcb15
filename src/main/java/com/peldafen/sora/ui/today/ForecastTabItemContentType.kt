package com.peldafen.sora.ui.today

import com.peldafen.sora.core.weather.HourVerdict

// Maps a list index to the content type of the forecast hour at that index.
internal class ForecastTabItemContentType(private val contentType: (HourVerdict) -> Any?, private val items: List<HourVerdict>) : (Int) -> Any? {
    /**
     * Index must lie within items, else List.get throws; result may be null.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}
