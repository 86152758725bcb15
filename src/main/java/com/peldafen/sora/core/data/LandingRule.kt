package com.peldafen.sora.core.data

/** A DZ's landing-direction rule: land into the wind, or fixed headings. */
enum class LandingRule { INTO_WIND, FIXED_HEADINGS }
