/*
 * Stores the plan colouring mode in settings as its enum name, copying other fields unchanged.
 */
package com.peldafen.sora.ui.plan

import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.maps.PlanColorBy

internal suspend fun updateColorBy(
    container: AppContainer,
    by: PlanColorBy
) {
    container.settings.update { s -> s.copy(planColorBy = by.name) }
}
