package com.peldafen.sora.ui.map

/** The active map tool. */
enum class MapTool(val label: String) {
    /**
     * NONE has an empty label because no tool is active.
     */
    NONE(""), MEASURE("Measure"), ROUTE("New route"), AREA("New area")
}
