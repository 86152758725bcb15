/*
 * Calibrates the barometer against the terrain map. It looks up the terrain elevation at the given
 * point, stores terrain minus isa as the shared barometric offset, and reports the outcome through
 * a message state.
 */
package com.peldafen.sora.ui.map

import androidx.compose.runtime.MutableState
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.GeoPoint

internal class SensorsBoardElevationCalibration(
    private val container: AppContainer,
    private val isa: Double?,
    private val here: GeoPoint,
    private val message: MutableState<String?>
) {
    suspend operator fun invoke() {
        // Any exception from the lookup is treated like a missing elevation.
        val terrain = kotlin.runCatching { container.elevation.elevation(here) }.getOrNull()
        if (terrain == null) {
            message.value = "Terrain unavailable here (offline?)"
        } else {
            // isa must be non-null here or !! throws; terrain 500 with isa 480 gives an offset of
            // 20.
            container.baroOffset.value = terrain - isa!!
            message.value = "Calibrated to the terrain map"
        }
    }
}
