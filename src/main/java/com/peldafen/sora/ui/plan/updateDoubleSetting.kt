package com.peldafen.sora.ui.plan

import com.peldafen.sora.AppContainer

internal suspend fun updateDoubleSetting(
    container: AppContainer,
    value: Double
) {
    // Only the planner's pace is written, and value is stored without any range check.
    container.settings.update { s ->
        s.copy(
            planPace = value
        )
    }
}
