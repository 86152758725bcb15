package com.peldafen.sora.ui.theme

/** The app's colour themes; SKY is a high-contrast light theme for sunlight, NIGHT keeps night vision. */
enum class ThemeMode { SYSTEM, SKY, DARK, NIGHT }
