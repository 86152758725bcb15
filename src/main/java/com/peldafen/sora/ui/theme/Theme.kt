package com.peldafen.sora.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The app's sky blue, also the splash background. */
val Sky = Color(0xFF1E88E5)

/** Soft cloud white-grey; the live-jump dot on the navigation bar. */
val Cloud = Color(0xFF90A4AE)

/** Colours for GO / CAUTION / NO-GO, which every screen shows the same way within a theme. */
@Immutable
data class StatusColors(val go: Color, val caution: Color, val noGo: Color)

private val DayStatus = StatusColors(go = Color(0xFF2E7D32), caution = Color(0xFFEF6C00), noGo = Color(0xFFC62828))
private val DarkStatus = StatusColors(go = Color(0xFF66BB6A), caution = Color(0xFFFFA726), noGo = Color(0xFFEF5350))

/**
 * At night only shades of red are shown, so the statuses differ by brightness: NO-GO is the
 * brightest red so it stands out, GO the dimmest.
 */
private val NightStatus = StatusColors(go = Color(0xFF8E2B2B), caution = Color(0xFFC0392B), noGo = Color(0xFFFF1744))

val LocalStatusColors = staticCompositionLocalOf { DayStatus }

/** Large tabular digits for the live altimeter, readable at arm's length in the aircraft. */
val instrumentNumber = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontWeight = FontWeight.Bold,
    fontSize = 72.sp,
    lineHeight = 76.sp,
    fontFeatureSettings = "tnum",
)

private val LightScheme = lightColorScheme(
    primary = Sky,
    onPrimary = Color.White,
    secondary = Color(0xFF00897B),
    onSecondary = Color.White,
    tertiary = Color(0xFFF9A825),
)

/** High contrast for direct sunlight: black text on white, saturated accents. */
private val SkyScheme = lightColorScheme(
    primary = Color(0xFF0D47A1),
    onPrimary = Color.White,
    secondary = Color(0xFF004D40),
    onSecondary = Color.White,
    background = Color.White,
    onBackground = Color.Black,
    surface = Color.White,
    onSurface = Color.Black,
    onSurfaceVariant = Color(0xFF212121),
    outline = Color.Black,
)

private val DarkScheme = darkColorScheme(
    primary = Color(0xFF90CAF9),
    onPrimary = Color(0xFF0D2A47),
    secondary = Color(0xFF80CBC4),
    onSecondary = Color(0xFF00332E),
    tertiary = Color(0xFFFFE082),
)

/** Red on black keeps the eyes dark-adapted for night jumps. */
private val NightRed = Color(0xFFD32F2F)
private val NightScheme = darkColorScheme(
    primary = NightRed,
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF3A0000),
    onPrimaryContainer = NightRed,
    secondary = Color(0xFFB71C1C),
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF2A0000),
    onSecondaryContainer = NightRed,
    tertiary = Color(0xFF8E2B2B),
    onTertiary = Color.Black,
    background = Color.Black,
    onBackground = NightRed,
    surface = Color.Black,
    onSurface = NightRed,
    surfaceVariant = Color(0xFF1A0000),
    onSurfaceVariant = Color(0xFFA02020),
    surfaceContainer = Color(0xFF120000),
    surfaceContainerHigh = Color(0xFF1A0000),
    surfaceContainerHighest = Color(0xFF220000),
    surfaceContainerLow = Color(0xFF0A0000),
    surfaceContainerLowest = Color.Black,
    outline = Color(0xFF6D1B1B),
    outlineVariant = Color(0xFF3A0000),
    error = Color(0xFFFF1744),
    onError = Color.Black,
    errorContainer = Color(0xFF3A0000),
    onErrorContainer = Color(0xFFFF1744),
)

/** The app's Material theme for [themeMode]; SYSTEM follows the device's dark setting. */
@Composable
fun SoraTheme(themeMode: ThemeMode = ThemeMode.SYSTEM, content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val (scheme: ColorScheme, status) = when (themeMode) {
        ThemeMode.SYSTEM -> if (dark) DarkScheme to DarkStatus else LightScheme to DayStatus
        ThemeMode.SKY -> SkyScheme to DayStatus
        ThemeMode.DARK -> DarkScheme to DarkStatus
        ThemeMode.NIGHT -> NightScheme to NightStatus
    }
    CompositionLocalProvider(LocalStatusColors provides status) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
