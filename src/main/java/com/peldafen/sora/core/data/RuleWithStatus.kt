package com.peldafen.sora.core.data

import com.peldafen.sora.core.calc.ServiceStatus

/** A service rule paired with its computed current status. */
data class RuleWithStatus(
    val rule: ServiceRuleEntity,
    val status: ServiceStatus,
)
