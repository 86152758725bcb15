package com.peldafen.sora.core.share

/** Which live mode a session captures. */
enum class LiveKind(val id: String) { JUMP("jump"), TRACK("track") }
