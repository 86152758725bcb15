package com.peldafen.sora.core.plan

/** What [RouteEngine.routeAuto] produced: the leg, and each engine's failure on the way to it. */
class EngineResult(
    val leg: RoutedLeg,
    /** "engine: reason" for every tier that was tried and failed, in slot order. */
    val failures: List<String>,
)
