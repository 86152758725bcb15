package com.peldafen.sora.ui.plan

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.peldafen.sora.core.plan.web.Plan3dServer
import org.json.JSONObject

/**
 * Hosts the 3D modeller page in a full-size WebView served through [Plan3dServer]. JSON messages from the page and
 * renderer crashes are delivered to the caller on the main thread; the WebView is torn down when this leaves composition.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun Scene3dWebView(
    server: Plan3dServer,
    page: String,
    onCreated: (WebView) -> Unit,
    onMessage: (JSONObject) -> Unit,
    onCrashed: () -> Unit,
) {
    // Remembered so every post from this composition uses the same main-thread handler.
    val handler = remember { Handler(Looper.getMainLooper()) }
    val current = remember { mutableStateOf<WebView?>(null) }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // JavaScript enabled; local files, content providers and DOM storage disabled.
                settings.javaScriptEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.domStorageEnabled = false
                // Dark background instead of the WebView's default white while the page loads.
                setBackgroundColor(0xFF1B2530.toInt())
                webViewClient = Plan3dClient(server) {
                    // Crash and JavaScript callbacks share one handler post, preserving their relative order and
                    // reaching composition state only on the main thread.
                    handler.post { onCrashed() }
                }
                fun onRawMessage(json: String) {
                    // Malformed text, or JSON that is not an object, is dropped without reaching
                    // onMessage.
                    val parsed = runCatching { JSONObject(json) }.getOrNull() ?: return
                    // Interface callbacks arrive off the main thread, so both message paths post
                    // here to keep one delivery thread and order.
                    handler.post { onMessage(parsed) }
                }
                // WEB_MESSAGE_LISTENER scoped to the asset loader's origin; WebView versions without it fall back
                // to a JavaScript interface.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    // Only pages from this origin receive the soraHost object.
                    WebViewCompat.addWebMessageListener(
                        this,
                        "soraHost",
                        setOf("https://appassets.androidplatform.net"),
                    ) { _, message, _, _, _ ->
                        message.data?.let(::onRawMessage)
                    }
                } else {
                    addJavascriptInterface(Plan3dBridge { onRawMessage(it) }, "SoraAndroid")
                }
                loadUrl(page)
                // The factory's view is kept so onDispose can reach it; the factory runs only
                // once.
                current.value = this
                onCreated(this)
            }
        },
    )

    DisposableEffect(Unit) {
        onDispose {
            // Teardown failures are ignored; the view is dropped either way.
            current.value?.let { view ->
                runCatching {
                    view.stopLoading()
                    // Loading a blank page first replaces the modeller page, so its scripts no
                    // longer run when destroy is called.
                    view.loadUrl("about:blank")
                    view.removeAllViews()
                    view.destroy()
                }
            }
            // Clearing the reference stops a later disposal from touching the destroyed view.
            current.value = null
        }
    }
}
