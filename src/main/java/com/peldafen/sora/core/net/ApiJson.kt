package com.peldafen.sora.core.net

import kotlinx.serialization.json.Json

/** The one Json the app reads and writes API bodies and stored JSON with. */
object ApiJson {
    /**
     * Lenient on input, since servers add fields and send nulls for absent values; defaults are
     * written so stored JSON and request bodies are complete.
     */
    val instance: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
        explicitNulls = false
    }
}
