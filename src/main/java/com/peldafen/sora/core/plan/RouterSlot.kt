package com.peldafen.sora.core.plan

/**
 * One registered routing tier: the engine it represents, a check whether it is currently
 * usable, and the [LegRouter] that serves it.
 */
class RouterSlot(
    val engine: Engine,
    val available: () -> Boolean,
    val router: LegRouter,
)
