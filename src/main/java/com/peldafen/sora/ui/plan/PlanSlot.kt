package com.peldafen.sora.ui.plan

/** Which slot of a route is being assigned. */
enum class PlanSlot { START, END, ADD }
