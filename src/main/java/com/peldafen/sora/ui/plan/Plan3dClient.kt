package com.peldafen.sora.ui.plan

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.peldafen.sora.core.plan.web.Plan3dServer

/**
 * The 3D view's WebView client: every request is answered by [server]'s in-process origin (page,
 * plan data, terrain and tiles), and a killed renderer is reported through [onCrashed] and
 * handled, so the WebView's crash doesn't take the app with it.
 */
class Plan3dClient(
    private val server: Plan3dServer,
    private val onCrashed: () -> Unit,
) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        server.loader.shouldInterceptRequest(request.url)

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        onCrashed()
        return true
    }
}
