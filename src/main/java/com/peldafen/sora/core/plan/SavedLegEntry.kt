package com.peldafen.sora.core.plan

import kotlinx.serialization.Serializable

/** A [RoutedLeg] paired with its [LegKey]. */
@Serializable
class SavedLegEntry(
    /** The key this leg answers. */
    val key: LegKey,
    /** The solved leg. */
    val leg: RoutedLeg,
)
