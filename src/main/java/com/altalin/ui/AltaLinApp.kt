package com.altalin.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.altalin.R
import com.altalin.ui.common.AppHeader
import com.altalin.ui.common.GridColumnsController
import com.altalin.ui.common.LocalGridColumnsController
import com.altalin.ui.debug.LocalSyncCountVisibility
import com.altalin.ui.debug.SyncCountVisibility
import com.altalin.ui.debug.SyncCountVisibilityController
import com.altalin.ui.theme.materialSymbolsIcons
import com.altalin.ui.tour.AppTourStore
import com.altalin.ui.tour.CoachMarkController
import com.altalin.ui.tour.CoachMarkOverlay
import com.altalin.ui.tour.CoachMarkStep
import com.altalin.ui.tour.LocalCoachMarkController

private const val DEBUG_ROUTE = "debug"

@Composable
fun AltaLinApp(
    deepLinkAlbumId: Long? = null,
    onDeepLinkAlbumConsumed: () -> Unit = {},
    deepLinkInvite: String? = null,
    onDeepLinkInviteConsumed: () -> Unit = {},
    openFamilyTab: Boolean = false,
    onOpenFamilyTabConsumed: () -> Unit = {},
    pendingSharedUris: List<Uri>? = null,
    onPendingSharedUrisConsumed: () -> Unit = {},
) {
    val navController = rememberNavController()
    val currentEntry by navController.currentBackStackEntryAsState()
    val currentDestination = currentEntry?.destination
    val context = LocalContext.current
    val coachMark = remember { CoachMarkController() }
    val tourStore = remember { AppTourStore(context) }
    val gridColumnsController = remember { GridColumnsController(context) }
    val syncCountController = remember { SyncCountVisibilityController(context) }

    // First run only: launch the global guided tour if not already seen.
    LaunchedEffect(Unit) {
        if (!tourStore.isComplete()) {
            // markComplete runs only when the tour finishes, so a tour that is interrupted starts
            // again on the next launch.
            coachMark.start(appTourSteps(context)) { tourStore.markComplete() }
        }
    }
    // Switch screens to follow the global tour; navigate only fires when the target screen
    // differs from the current one.
    val tourStep = coachMark.currentStep
    LaunchedEffect(tourStep) {
        // Reads the controller's current step rather than the captured key; steps with a null
        // route are spotlights on the screen already showing, so the tour stays where it is.
        val route = coachMark.currentStep?.route ?: return@LaunchedEffect
        // currentDestination comes from the latest composition, so re-navigating to the screen
        // already shown is skipped, which would otherwise rebuild it mid-tour.
        if (currentDestination?.route == route) return@LaunchedEffect
        navController.navigate(route) {
            // Tab-style navigation: popping to the start destination with saved and restored state
            // keeps one copy of each tab on the back stack and brings back its previous state.
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
    // Deep link → open that album, clear the pending id.
    LaunchedEffect(deepLinkAlbumId) {
        deepLinkAlbumId?.let {
            navController.navigate("album/$it") { launchSingleTop = true }
            // Consuming after navigating lets the caller clear the id; the effect then reruns with
            // null and does nothing, and a later link to the same album triggers it again.
            onDeepLinkAlbumConsumed()
        }
    }
    // Invite link → land on Family.
    LaunchedEffect(deepLinkInvite) {
        // The invite is not consumed here; FamilyScreen gets the invite and calls
        // onDeepLinkInviteConsumed itself.
        if (deepLinkInvite != null) {
            // Tab options as the bottom bar uses: a plain push left the Gallery tab restoring Family.
            navController.navigate(TopDestination.FAMILY.route) { popUpTo(navController.graph.findStartDestination().id) { saveState = true }; launchSingleTop = true; restoreState = true }
        }
    }
    // Open the Family dashboard on request.
    LaunchedEffect(openFamilyTab) {
        if (openFamilyTab) {
            navController.navigate(TopDestination.FAMILY.route) { popUpTo(navController.graph.findStartDestination().id) { saveState = true }; launchSingleTop = true; restoreState = true }
            onOpenFamilyTabConsumed()
        }
    }
    // Shared content from another app: jump to the Gallery.
    LaunchedEffect(pendingSharedUris) {
        // Skipped while no destination is known yet (first composition), since the NavHost starts
        // on the Gallery anyway. MediaGalleryScreen receives the URIs and consumes them.
        if (pendingSharedUris != null && currentDestination?.route != null &&
            currentDestination.route != TopDestination.GALLERY.route
        ) {
            navController.navigate(TopDestination.GALLERY.route) { popUpTo(navController.graph.findStartDestination().id) { saveState = true }; launchSingleTop = true; restoreState = true }
        }
    }

    // Album detail routes are matched by prefix because each one carries its id.
    val inAlbum = currentDestination?.route?.startsWith("album/") == true
    // Global header for the top-level screens; each screen may also show its own title inside.
    val showAppHeader = !inAlbum &&
        currentDestination?.route != "diagnostics" && currentDestination?.route != DEBUG_ROUTE
    // The zoom toggle only appears on the two photo grids.
    val showGridToggle = currentDestination?.route == TopDestination.GALLERY.route ||
        currentDestination?.route == TopDestination.ALBUMS.route

    CompositionLocalProvider(
        LocalCoachMarkController provides coachMark,
        LocalGridColumnsController provides gridColumnsController,
        LocalSyncCountVisibility provides SyncCountVisibility(syncCountController.enabled),
    ) {
    Box(Modifier.fillMaxSize()) {
    Scaffold(
        topBar = {
            if (showAppHeader) AppHeader(showGridToggle = showGridToggle)
        },
        bottomBar = { AltaLinNavigationBar(currentDestination, coachMark, navController) },
        // Without a header the top inset is left out.
        contentWindowInsets = if (showAppHeader) {
            WindowInsets.safeDrawing
        } else {
            WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)
        },
    ) { padding ->
            NavHostContent(
                navController = navController,
                sharedUris = pendingSharedUris.orEmpty(),
                onSharedUrisConsumed = onPendingSharedUrisConsumed,
                deepLinkInvite = deepLinkInvite,
                onInviteConsumed = onDeepLinkInviteConsumed,
                syncCountVisibility = syncCountController,
            )(padding)
    }
    // Placed after the Scaffold in the same Box so the overlay draws above the top and bottom
    // bars.
    CoachMarkOverlay(controller = coachMark, modifier = Modifier.fillMaxSize())
    }
    }
}

/**
 * Tab step ids are built from the route, so each tab step gets its own id, distinct from the
 * spotlight step ids.
 */
private fun navTourStepId(dest: TopDestination) = "nav_${dest.route}"

/**
 * The first-run tour. Each tab step routes to the screen it explains, followed by a
 * spotlight on that screen's main action.
 */
private fun appTourSteps(context: Context): List<CoachMarkStep> = listOf(
    CoachMarkStep(
        id = navTourStepId(TopDestination.GALLERY),
        route = TopDestination.GALLERY.route,
        title = context.getString(R.string.app_tour_gallery_title),
        body = context.getString(R.string.app_tour_gallery_body),
    ),
    CoachMarkStep(
        id = "gallery_add_photos",
        route = null,
        title = context.getString(R.string.app_tour_add_photos_title),
        body = context.getString(R.string.app_tour_add_photos_body),
    ),
    CoachMarkStep(
        id = navTourStepId(TopDestination.ALBUMS),
        route = TopDestination.ALBUMS.route,
        title = context.getString(R.string.app_tour_albums_title),
        body = context.getString(R.string.app_tour_albums_body),
    ),
    CoachMarkStep(
        id = "albums_new_album",
        route = null,
        title = context.getString(R.string.app_tour_new_album_title),
        body = context.getString(R.string.app_tour_new_album_body),
    ),
    CoachMarkStep(
        id = navTourStepId(TopDestination.FAMILY),
        route = TopDestination.FAMILY.route,
        title = context.getString(R.string.app_tour_family_title),
        body = context.getString(R.string.app_tour_family_body),
    ),
    CoachMarkStep(
        id = "family_add_member",
        route = null,
        title = context.getString(R.string.app_tour_add_member_title),
        body = context.getString(R.string.app_tour_add_member_body),
    ),
)

/**
 * The bottom bar over the three tabs. Each item is a tour target under its tab step's id, and a
 * tap switches tabs with the same options as the tour's navigation.
 */
@Composable
private fun AltaLinNavigationBar(
    currentDestination: NavDestination?,
    coachMark: CoachMarkController,
    navController: NavHostController,
) {
    NavigationBar {
        TopDestination.entries.forEach { dest ->
            val tourId = navTourStepId(dest)
            NavigationBarItem(
                selected = currentDestination?.hierarchy?.any { it.route == dest.route } == true,
                onClick = {
                    navController.navigate(dest.route) {
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                icon = { Text(dest.glyph, fontFamily = materialSymbolsIcons, fontSize = 24.sp) },
                label = { Text(stringResource(dest.labelRes)) },
                modifier = Modifier.onGloballyPositioned { coachMark.registerTarget(tourId, it.boundsInRoot()) },
            )
        }
    }
}
