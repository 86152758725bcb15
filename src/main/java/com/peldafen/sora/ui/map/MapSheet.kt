package com.peldafen.sora.ui.map

/**
 * The sheet the map screen is currently showing.
 */
internal enum class MapSheet { NONE, LAYERS, OFFLINE, PLACES, SEARCH, ROUTE_MAPS, RECORDER }
