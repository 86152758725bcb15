package com.peldafen.sora.ui.plan

import com.peldafen.sora.AppContainer

internal suspend fun updateDoubleSetting(
    container: AppContainer,
    value: Double
) {
    // Only chargeStartVolt is written, and value is stored without any range check.
    container.settings.update { s ->
        s.copy(
            chargeStartVolt = value
        )
    }
}
