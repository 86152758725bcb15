/*
 * Adapts a TodayViewModel into a one-argument callback that passes the chosen WeatherModel to
 * setModel.
 */
package com.peldafen.sora.ui.today

import com.peldafen.sora.core.weather.WeatherModel

// Reference to TodayViewModel.setModel.
internal class TodayScreenSetModel(private val receiver: TodayViewModel) : (WeatherModel) -> Unit {
    override operator fun invoke(model: WeatherModel) = receiver.setModel(model)
}
