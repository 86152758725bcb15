package com.peldafen.sora.core.places

/** What an import added, plus any warnings. */
data class ImportSummary(
    val folderId: Long?,
    val folderName: String,
    val places: Int,
    val overlays: Int,
    val warnings: List<String>
)
