package com.peldafen.sora.ui.places

import com.peldafen.sora.core.places.PlacemarkEntity

/** Places to export under the given name. */
data class ExportRequest(val name: String, val places: List<PlacemarkEntity>)
