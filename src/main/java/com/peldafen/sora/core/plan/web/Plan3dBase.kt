package com.peldafen.sora.core.plan.web

/**
 * The base-map choice offered inside the 3D jump viewer's own map switcher. The terrain option
 * has no tile source.
 */
enum class Plan3dBase(val label: String, val sourceId: String?) {
    IMAGERY("Imagery", "esri-imagery"),
    TOPO("Topo", "opentopomap"),
    TERRAIN("Terrain (offline)", null);

    companion object {
        /**
         * The match is on the constant name, not the label; a null or unknown name gives IMAGERY.
         */
        fun of(name: String?): Plan3dBase =
            entries.firstOrNull { it.name == name } ?: IMAGERY
    }
}
