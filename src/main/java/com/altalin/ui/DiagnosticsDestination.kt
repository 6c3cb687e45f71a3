/*
 * Shows the diagnostics screen with a single back action that pops the navigation back stack; the
 * back-stack entry is not read.
 */
package com.altalin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.altalin.ui.diagnostics.DiagnosticsScreen

internal class DiagnosticsDestination(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Remembered per controller so the callback is not recreated on each recomposition.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        DiagnosticsScreen(onBack)
    }
}
