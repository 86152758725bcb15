package com.peldafen.sora.ui.plan

import android.webkit.JavascriptInterface

/**
 * The JS→Kotlin channel for the planner's 3D preview WebView. Every message the page
 * posts is handed to [deliver].
 */
class Plan3dBridge(private val deliver: (String) -> Unit) {
    /**
     * Only annotated methods are visible to JS; calls arrive off the main thread.
     */
    @JavascriptInterface
    fun post(message: String) = deliver(message)
}
