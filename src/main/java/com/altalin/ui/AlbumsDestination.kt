/*
 * Shows the albums list and turns its two album callbacks into navigation to the album route, one
 * plain and one that adds promptAddPhotos=true to the query.
 */
package com.altalin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.altalin.ui.albums.AlbumsScreen

internal class AlbumsDestination(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        val onAlbumClick = remember(navController) {
            { albumId: Long -> navController.navigate("album/$albumId") }
        }
        // Album id 7 gives the route album/7?promptAddPhotos=true, which AlbumDetailDestination
        // reads as its flag.
        val onAddPhotos = remember(navController) {
            { albumId: Long ->
                navController.navigate("album/$albumId?promptAddPhotos=true") {
                    // With launchSingleTop, no second copy is pushed when the album destination is
                    // already at the top of the back stack.
                    launchSingleTop = true
                }
            }
        }
        AlbumsScreen(
            onAlbumClick = onAlbumClick,
            onAddPhotos = onAddPhotos,
        )
    }
}
