/*
 * Shows the family screen with a deep-link invite and its consumed callback, both fixed at
 * construction, plus navigation to the debug route.
 */
package com.altalin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.altalin.ui.family.FamilyScreen

internal class FamilyDestination(
    private val deepLinkInvite: String?,
    private val onInviteConsumed: () -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        val onDebugClick = remember(navController) {
            { navController.navigate("debug") }
        }
        // deepLinkInvite may be null and is passed through as-is alongside onInviteConsumed; this
        // destination keeps no invite state of its own.
        FamilyScreen(
            deepLinkInvite = deepLinkInvite,
            onInviteConsumed = onInviteConsumed,
            onDebugClick = onDebugClick,
        )
    }
}
