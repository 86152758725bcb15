package com.peldafen.sora.core.io

import com.peldafen.sora.core.data.JumpEntity

/** Result of a logbook import. */
data class ImportResult(
    val jumps: List<JumpEntity>,
    val skipped: Int,
    val mappedColumns: List<String>
)
