/*
 * Wires the debug-state screen to navigation and to a SyncCountVisibilityController: back pops the
 * stack, the diagnostics action pushes the diagnostics route, and the sync-count switch reads
 * enabled and writes through setShowing.
 */
package com.altalin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.altalin.ui.debug.DebugStateScreen
import com.altalin.ui.debug.SyncCountVisibilityController

internal class DebugStateDestination(
    private val navController: NavHostController,
    private val syncCountVisibility: SyncCountVisibilityController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        val onOpenDiagnostics = remember(navController) {
            { navController.navigate("diagnostics") }
        }
        // Read afresh each time Content runs rather than remembered.
        val enabled = syncCountVisibility.enabled
        // The bound reference to setShowing is remembered per controller, so only a different
        // controller instance yields a new callback.
        val onShowingChange = remember(syncCountVisibility) {
            syncCountVisibility::setShowing
        }
        DebugStateScreen(
            onBack = onBack,
            onDiagnosticsClick = onOpenDiagnostics,
            showSyncCount = enabled,
            onShowSyncCountChange = onShowingChange,
        )
    }
}
