/*
 * Hosts the whole Compose UI in a single activity and keeps the system splash up until the
 * settings flow emits its first value. After that, the theme follows the loaded theme mode, and
 * the root shows onboarding or the main app depending on `onboardingDone`.
 */
package com.peldafen.sora

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.peldafen.sora.ui.nav.SoraApp
import com.peldafen.sora.ui.onboarding.OnboardingScreen
import com.peldafen.sora.ui.theme.SoraTheme
import com.peldafen.sora.ui.theme.ThemeMode
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install the splash screen; it stays up until the settings flow
        // first emits (see KeepOnScreenCondition below).
        val splash = installSplashScreen()
        // `installSplashScreen` has to be called before `super.onCreate`, which is why it comes
        // first.
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val settingsFlow = appContainer.settings.settings

        // Hold the splash until the first settings value arrives.
        var settingsReady = false
        // The splash re-checks this condition and stays up while it returns true, so it reads the
        // local flag that the coroutine below flips.
        splash.setKeepOnScreenCondition { !settingsReady }
        lifecycleScope.launch {
            // `first()` suspends until one value arrives; if the flow never emits, the splash
            // stays up.
            settingsFlow.first()
            settingsReady = true
        }

        setContent {
            // Because the initial value is `null`, the first composition takes the empty-box
            // branch under the splash until real settings arrive.
            val settings = settingsFlow.collectAsState(initial = null).value
            // Before settings load, the theme falls back to `SYSTEM`.
            val themeMode = settings?.themeMode ?: ThemeMode.SYSTEM

            SoraTheme(themeMode = themeMode) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Wait for settings to load to avoid a flash of the wrong root.
                    when {
                        settings == null -> Box(Modifier.fillMaxSize()) // splash covers this
                        // Once `onboardingDone` becomes true, the next emission switches the root
                        // to `SoraApp` without restarting the activity.
                        !settings.onboardingDone -> OnboardingScreen()
                        else -> SoraApp(settings = settings)
                    }
                }
            }
        }
    }
}
