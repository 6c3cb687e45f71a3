/*
 * Maps a back-stack entry to the album detail screen, passing a back action that pops the stack
 * and a flag taken from the entry's arguments.
 */
package com.altalin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.altalin.ui.albums.AlbumDetailScreen

internal class AlbumDetailDestination(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // When the entry has no arguments bundle or lacks the key, promptAddPhotos falls back to
        // false.
        AlbumDetailScreen(
            onBack = onBack,
            promptAddPhotos = backStackEntry.arguments?.getBoolean("promptAddPhotos") ?: false,
        )
    }
}
