package com.peldafen.sora.ui.plan

import androidx.compose.runtime.MutableState
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.plan.PlanSession

/**
 * Writes the chosen entity into exporting; a null result is written too, replacing any earlier
 * value.
 */
internal suspend fun exportPlacemarkEffect(
    planId: Long?,
    planner: PlanSession,
    title: String,
    container: AppContainer,
    exporting: MutableState<PlacemarkEntity?>
) {
    // A saved plan is exported from the repository; otherwise the current draft is exported.
    val e = if (planId != null) container.places.get(planId) else planner.exportEntity(title)
    exporting.value = e
}
