package com.peldafen.sora.ui.map

/** Current editing mode of the map. */
enum class EditMode { NONE, DRAW_AREA, SET_TARGET, MOVE_DZ }
