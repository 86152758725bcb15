package com.peldafen.sora.core.plan

import kotlinx.serialization.Serializable

/** Broad travel kind a [PlanProfile] belongs to. */
@Serializable
enum class PlanKind { FOOT, BIKE, CAR }
