/*
 * Hosts the app's navigation graph as a composable function object that takes the caller's content
 * padding. invoke builds a NavHost on the given controller, starts it at the gallery route, pads
 * it by the given insets, and registers one composable per route. Each route hands off to a
 * private helper that builds a destination object from the constructor values it needs. The helper
 * then calls that object's Content with the back-stack entry. Shared URIs and the deep-link invite
 * reach only the gallery and family destinations, each with its consume callback.
 */
package com.altalin.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.altalin.BuildConfig
import com.altalin.ui.debug.SyncCountVisibilityController

/**
 * The NavHost rendered inside the given padding.
 *
 * Top-level: Gallery, Albums, Family (see [TopDestination]). Secondary: album detail,
 * diagnostics, debug.
 */
internal class NavHostContent(
    private val navController: NavHostController,
    private val sharedUris: List<Uri>,
    private val onSharedUrisConsumed: () -> Unit,
    private val deepLinkInvite: String?,
    private val onInviteConsumed: () -> Unit,
    private val syncCountVisibility: SyncCountVisibilityController,
) : @Composable (PaddingValues) -> Unit {

    /**
     * Because the class implements the composable function type, an instance can be passed
     * wherever a (PaddingValues) -> Unit content lambda is expected.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        NavHost(
            navController = navController,
            startDestination = TopDestination.GALLERY.route,
            modifier = Modifier.padding(padding),
        ) {
            // The top-level route strings come from TopDestination, so any navigate call to a tab
            // must use those same route values.
            composable(TopDestination.GALLERY.route) {
                galleryContent(it, navController, sharedUris, onSharedUrisConsumed)
            }
            composable(TopDestination.ALBUMS.route) {
                albumsContent(it, navController)
            }
            composable(TopDestination.FAMILY.route) {
                familyContent(it, deepLinkInvite, onInviteConsumed, navController)
            }
            // albumId is a required Long path segment and promptAddPhotos is an optional query
            // flag. For example, "album/42" yields albumId 42 with promptAddPhotos false, and
            // "album/42?promptAddPhotos=true" yields true.
            composable(
                route = "album/{albumId}?promptAddPhotos={promptAddPhotos}",
                arguments = listOf(
                    navArgument("albumId") { type = NavType.LongType },
                    navArgument("promptAddPhotos") {
                        type = NavType.BoolType
                        defaultValue = false
                    },
                ),
            ) {
                albumContent(it, navController)
            }
            composable("diagnostics") {
                diagnosticsContent(it, navController)
            }
            // In release builds the debug route is never added to the graph, so only debug builds
            // have a destination for "debug".
            if (BuildConfig.DEBUG) {
                composable("debug") {
                    debugContent(it, navController, syncCountVisibility)
                }
            }
        }
    }
}

// Each helper builds its destination and renders it for the back-stack entry being composed.

@Composable
private fun AnimatedContentScope.galleryContent(
    entry: NavBackStackEntry,
    navController: NavHostController,
    sharedUris: List<Uri>,
    onSharedUrisConsumed: () -> Unit,
) {
    // The destination is built during composition without remember, so this helper makes a new
    // instance each time it recomposes. Its Content runs with this AnimatedContentScope as
    // receiver.
    with(MediaGalleryDestination(navController, sharedUris, onSharedUrisConsumed)) { Content(entry) }
}

@Composable
private fun AnimatedContentScope.albumsContent(entry: NavBackStackEntry, navController: NavHostController) {
    with(AlbumsDestination(navController)) { Content(entry) }
}

@Composable
private fun AnimatedContentScope.familyContent(
    entry: NavBackStackEntry,
    deepLinkInvite: String?,
    onInviteConsumed: () -> Unit,
    navController: NavHostController,
) {
    with(FamilyDestination(deepLinkInvite, onInviteConsumed, navController)) { Content(entry) }
}

@Composable
private fun AnimatedContentScope.albumContent(entry: NavBackStackEntry, navController: NavHostController) {
    with(AlbumDetailDestination(navController)) { Content(entry) }
}

@Composable
private fun AnimatedContentScope.diagnosticsContent(entry: NavBackStackEntry, navController: NavHostController) {
    with(DiagnosticsDestination(navController)) { Content(entry) }
}

@Composable
private fun AnimatedContentScope.debugContent(
    entry: NavBackStackEntry,
    navController: NavHostController,
    syncCountVisibility: SyncCountVisibilityController,
) {
    // The sync-count visibility controller is passed to this debug destination and to no other.
    with(DebugStateDestination(navController, syncCountVisibility)) { Content(entry) }
}
