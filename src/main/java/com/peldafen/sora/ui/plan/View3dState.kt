package com.peldafen.sora.ui.plan

/**
 * Lifecycle state of the 3D modeller view.
 */
enum class View3dState { LOADING, READY, NO_WEBGL, CRASHED, ERROR }
