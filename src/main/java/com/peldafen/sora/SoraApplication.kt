package com.peldafen.sora

import android.content.Context

/**
 * Throws ClassCastException unless the application class is SoraApplication.
 */
val Context.appContainer: AppContainer
    get() = (applicationContext as SoraApplication).container
