package com.peldafen.sora.core.share

/** Target size of the rendered shared image. */
enum class CardFormat(val label: String, val width: Int, val height: Int) {
    /** 4:5 post. */
    POST("Post 4:5", 1080, 1350),

    /** 9:16 story. */
    STORY("Story 9:16", 1080, 1920),

    /** ~1.9:1 link preview. */
    LINK("Link preview", 1200, 630),
}
