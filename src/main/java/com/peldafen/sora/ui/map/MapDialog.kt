package com.peldafen.sora.ui.map

/** Which modal dialog is open on the map screen. */
internal enum class MapDialog { NONE, ADD, TARGET, TERRAIN, WORKSPACES, GNSS }
