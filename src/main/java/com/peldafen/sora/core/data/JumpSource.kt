package com.peldafen.sora.core.data

/** How a jump record came to exist. */
enum class JumpSource { AUTO, MANUAL, IMPORT }
