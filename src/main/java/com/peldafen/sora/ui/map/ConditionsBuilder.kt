/*
 * Combines a drop zone with its cached weather into conditions for the current moment, or null
 * when either part is missing.
 */
package com.peldafen.sora.ui.map

import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.data.WeatherCacheEntity
import com.peldafen.sora.core.weather.ConditionsRepository
import com.peldafen.sora.core.weather.DzConditions

/**
 * Holds no state. Each call reads the clock and passes that time on to ConditionsRepository.build.
 */
object ConditionsBuilder {

    /** Null until both the DZ row and its cached weather exist. */
    fun build(
        pair: Pair<DropZoneEntity?, WeatherCacheEntity?>,
        settings: Settings,
    ): DzConditions? =
        pair.first?.let { dz -> pair.second?.let { w -> ConditionsRepository.build(dz, w, settings, System.currentTimeMillis()) } }

}
