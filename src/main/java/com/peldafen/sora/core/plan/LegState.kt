/*
 * Pairs a leg key with its status and an optional routed result.
 */
package com.peldafen.sora.core.plan

data class LegState(val key: LegKey, val status: LegStatus, val leg: RoutedLeg?)
