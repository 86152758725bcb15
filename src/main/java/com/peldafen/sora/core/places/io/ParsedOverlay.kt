package com.peldafen.sora.core.places.io

/** A parsed map overlay: name, image reference, corner coordinates and optional image data. */
class ParsedOverlay(
    val name: String,
    val href: String,
    val corners: List<Pair<Double, Double>>,
    val imageBytes: ByteArray? = null,
)
