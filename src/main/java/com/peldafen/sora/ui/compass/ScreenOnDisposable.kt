/*
 * Clears the view's keep-screen-on flag when the owning Compose effect is disposed.
 */
package com.peldafen.sora.ui.compass

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class ScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
