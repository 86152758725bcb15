/*
 * Stores the chosen time model in settings as its enum name, keeping other fields unchanged.
 */
package com.peldafen.sora.ui.plan

import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.plan.TimeModel

internal suspend fun updateTimeModel(
    container: AppContainer,
    model: TimeModel
) {
    container.settings.update { s -> s.copy(planTimeModel = model.name) }
}
