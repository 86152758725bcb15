package com.peldafen.sora.core.tiles

/**
 * The RainViewer radar animation: recent past frames plus a template to build per-frame tile URLs.
 */
data class RadarFrames(val host: String, val frames: List<RainViewerFrame>) {
    /**
     * The {z}, {x} and {y} placeholders stay literal so each tile fills in its own values.
     */
    fun template(frame: RainViewerFrame): String =
        "$host${frame.path}/256/{z}/{x}/{y}/$COLOR_SCHEME/1_1.png"

    companion object {
        const val COLOR_SCHEME = 2
        const val MAX_ZOOM = 7
        const val ATTRIBUTION = "Radar © RainViewer"
    }
}
