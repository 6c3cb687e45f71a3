package com.altalin.ui.theme

import androidx.compose.ui.graphics.Color

/** First half of the two-tone wordmark; also the scheme's primary colour (the launcher teal). */
val AltaLinAccentColor = Color(0xFF2A9D8F)

/** Second half of the two-tone wordmark; also the scheme's secondary colour. */
val AltaLinAccentSecondary = Color(0xFFE76F51)

/** The warm background of the splash screen (`@color/splash_background`). */
internal val AltaLinCream = Color(0xFFFFF7EE)
