/*
 * Draws a blank full-screen splash surface in the Material theme background color.
 */
package com.altalin.ui.splash

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Full-screen surface in the theme's background color.
 */
@Composable
fun SplashScreen() {
    // The empty content lambda leaves only the background color filling the screen.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
    }
}
