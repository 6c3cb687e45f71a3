/*
 * Picks a light or dark Material colour scheme, following the system setting unless darkTheme is
 * passed, and applies AltaLinTypography with either.
 */
package com.altalin.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The light scheme uses the brand colours and puts the cream behind both background and surface;
 * roles not set keep Material's light defaults.
 */
private val LightColors = lightColorScheme(
    primary = AltaLinAccentColor,
    onPrimary = Color.White,
    secondary = AltaLinAccentSecondary,
    onSecondary = Color.White,
    background = AltaLinCream,
    surface = AltaLinCream,
)

/**
 * Only primary and secondary are overridden here, so every other role, onPrimary included, keeps
 * the dark defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF6FCFC1),
    secondary = Color(0xFFF4A48C),
)

/** The app's Material theme: the AltaLin colours (light or dark) and the Fredoka/Manrope type. */
@Composable
fun AltaLinTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = AltaLinTypography,
        content = content,
    )
}
