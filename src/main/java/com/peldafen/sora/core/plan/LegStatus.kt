/*
 * Enumerates the three states a leg can be in: pending, routing or done.
 */
package com.peldafen.sora.core.plan

enum class LegStatus { PENDING, ROUTING, DONE }
