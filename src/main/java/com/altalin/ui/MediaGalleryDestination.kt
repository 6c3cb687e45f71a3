/*
 * Shows the media gallery with URIs shared into it and a callback for when they are consumed, both
 * fixed at construction, and routes album clicks to album/{id}.
 */
package com.altalin.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.altalin.ui.media.MediaGalleryScreen

internal class MediaGalleryDestination(
    private val navController: NavHostController,
    private val sharedUris: List<Uri>,
    private val onSharedUrisConsumed: () -> Unit,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Album id 12 navigates to album/12, the same route AlbumsDestination uses for a plain
        // album click.
        val onAlbumClick = remember(navController) {
            { albumId: Long -> navController.navigate("album/$albumId") }
        }
        MediaGalleryScreen(
            onAlbumClick = onAlbumClick,
            sharedUris = sharedUris,
            onSharedUrisConsumed = onSharedUrisConsumed,
        )
    }
}
