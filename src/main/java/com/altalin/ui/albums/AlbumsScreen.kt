/*
 * Draws the Albums tab from AlbumsViewModel state. AlbumsScreen collects the album list, the group
 * tabs, the multi-group flag and the set of album ids being downloaded, filters the albums by the
 * chosen tab, and shows them as AlbumCard items in a grid. Three nullable album holders drive the
 * overlays: a card's menu sets actionsFor, which opens AlbumActionsSheet, and its share and leave
 * rows clear that holder and set shareToGroupFor or leaveFor, which open ShareAlbumToGroupSheet or
 * the leave dialog. Snackbar messages and created album ids arrive as separate streams, each
 * collected in its own effect.
 */
package com.altalin.ui.albums

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.altalin.R
import com.altalin.ui.common.EmptyState
import com.altalin.ui.common.NameInputDialog
import com.altalin.ui.common.rememberGridColumns
import com.altalin.ui.common.resolve
import com.altalin.ui.tour.coachMarkTarget

/**
 * The Albums tab: the family's albums with cover, photo and member counts, in one tab per group
 * when there is more than one group. A long press (or the card's menu) offers download, sharing
 * to another group and leaving the album. A new album opens straight on the photo picker.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AlbumsScreen(
    onAlbumClick: (Long) -> Unit = {},
    onAddPhotos: (Long) -> Unit = {},
    viewModel: AlbumsViewModel = hiltViewModel(),
) {
    // Each collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // recomposes the screen on every new value.
    val albums by viewModel.albums.collectAsStateWithLifecycle()
    val isMultiGroup by viewModel.isMultiGroup.collectAsStateWithLifecycle()
    val groupTabs by viewModel.groupTabs.collectAsStateWithLifecycle()
    // This id set is checked by membership twice: for the card's downloading label and to disable
    // the sheet's download row.
    val downloadingAlbumIds by viewModel.downloadingAlbumIds.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // The tab index is saved across activity recreation; the flags below use plain remember, so an
    // open dialog or sheet closes when the activity is recreated.
    var selectedTabIndex by rememberSaveable { mutableIntStateOf(0) }
    var showCreateDialog by remember { mutableStateOf(false) }
    // A non-null album here opens the actions sheet for it; shareToGroupFor and leaveFor work the
    // same way for the share sheet and the leave dialog.
    var actionsFor by remember { mutableStateOf<AlbumUi?>(null) }
    var shareToGroupFor by remember { mutableStateOf<AlbumUi?>(null) }
    var leaveFor by remember { mutableStateOf<AlbumUi?>(null) }

    // Keyed on Unit, this effect starts once when the screen enters composition and is cancelled
    // only when it leaves, never on recomposition.
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so queued messages
        // appear one after another.
        viewModel.snackbarMessages.collect { message ->
            snackbarHostState.showSnackbar(message.resolve(context))
        }
    }
    // A newly created album opens with the photo picker.
    LaunchedEffect(Unit) {
        // Because the effect never restarts, it keeps calling the onAddPhotos passed in the
        // composition where it began.
        viewModel.albumCreated.collect { albumId -> onAddPhotos(albumId) }
    }

    // Tabs only show with more than one group; the selected tab then filters the albums.
    val selectedTab = if (isMultiGroup) groupTabs.getOrNull(selectedTabIndex.coerceAtMost(groupTabs.lastIndex)) else null
    // The saved index is clamped to the last tab: with index 3 and two tabs, coerceAtMost(1) picks
    // the second. With no tabs, lastIndex is -1, getOrNull returns null and every album is shown
    // unfiltered.
    val shownAlbums = if (selectedTab != null) albums.filter { it.groupId == selectedTab.id } else albums

    // With zero contentWindowInsets the Scaffold puts no system-bar insets into innerPadding.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showCreateDialog = true },
                text = { Text(stringResource(R.string.album_create_new_album_button)) },
                icon = { Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.album_create_new_album_button)) },
                modifier = Modifier.coachMarkTarget("albums_new_album"),
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The row needs selectedTab, so it appears only with several groups and at least one
            // tab.
            if (selectedTab != null) {
                // The row highlights the clamped tab, not the saved index: a saved 3 with two tabs
                // highlights index 1.
                ScrollableTabRow(selectedTabIndex = groupTabs.indexOf(selectedTab), edgePadding = 8.dp) {
                    // A tap stores the raw index; selection is matched by equality with
                    // selectedTab, and a tab with a null name is labelled as unassigned.
                    groupTabs.forEachIndexed { index, tab ->
                        Tab(
                            selected = tab == selectedTab,
                            onClick = { selectedTabIndex = index },
                            text = { Text(tab.name ?: stringResource(R.string.album_section_unassigned)) },
                        )
                    }
                }
            }
            // Emptiness is tested after filtering, so a group tab with no albums shows the empty
            // state even when other groups have albums.
            if (shownAlbums.isEmpty()) {
                EmptyState(
                    illustration = R.drawable.ic_empty_albums,
                    message = stringResource(R.string.albums_empty_message),
                )
            } else {
                LazyVerticalGrid(
                    columns = rememberGridColumns(),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by id keeps each card's state with its album when the list changes; a
                    // repeated id in shownAlbums makes the lazy grid throw.
                    items(shownAlbums, key = { it.id }) { album ->
                        AlbumCard(
                            album = album,
                            isDownloading = album.id in downloadingAlbumIds,
                            onClick = { onAlbumClick(album.id) },
                            onMenu = { actionsFor = album },
                        )
                    }
                }
            }
        }
    }

    // The new album goes to the shown tab's group, or a null group when tabs are hidden.
    if (showCreateDialog) {
        NameInputDialog(
            title = stringResource(R.string.album_create_title),
            fieldLabel = stringResource(R.string.label_album_name),
            confirmLabel = stringResource(R.string.action_create),
            onConfirm = { name -> viewModel.createAlbum(name, selectedTab?.id) },
            onDismiss = { showCreateDialog = false },
        )
    }

    // Each row clears actionsFor, so the sheet leaves composition; share and leave then hand the
    // same album to their own holder.
    actionsFor?.let { album ->
        AlbumActionsSheet(
            isDownloading = album.id in downloadingAlbumIds,
            onDownload = {
                viewModel.downloadAlbum(album.id, album.name)
                actionsFor = null
            },
            onShareToGroup = {
                actionsFor = null
                shareToGroupFor = album
            },
            onLeave = {
                actionsFor = null
                leaveFor = album
            },
            onDismiss = { actionsFor = null },
        )
    }

    // remember(album.id) keeps one flow per album so recomposition does not restart it; until it
    // emits, targets is the empty list and the sheet shows the empty text.
    shareToGroupFor?.let { album ->
        val targets by remember(album.id) { viewModel.shareTargetGroupsFor(album.id) }
            .collectAsStateWithLifecycle(emptyList())
        // The empty message depends on isMultiGroup: one text when several groups exist, another
        // when there is only one.
        ShareAlbumToGroupSheet(
            targets = targets,
            emptyText = stringResource(
                if (isMultiGroup) R.string.album_share_to_another_group_empty
                else R.string.album_share_to_another_group_no_tribes_empty,
            ),
            onPick = { groupId ->
                viewModel.shareAlbumToAnotherGroup(album.id, groupId)
                shareToGroupFor = null
            },
            onDismiss = { shareToGroupFor = null },
        )
    }

    // Only the confirm button calls leaveAlbum; dismissing or cancelling just clears leaveFor.
    leaveFor?.let { album ->
        AlertDialog(
            onDismissRequest = { leaveFor = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.leaveAlbum(album.id)
                    leaveFor = null
                }) { Text(stringResource(R.string.action_leave)) }
            },
            dismissButton = {
                TextButton(onClick = { leaveFor = null }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.album_leave_confirm_title)) },
            text = { Text(stringResource(R.string.album_leave_confirm_body)) },
        )
    }
}

/** One album: cover, name, photo count, who it is shared with and, with several groups, its group. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AlbumCard(
    album: AlbumUi,
    isDownloading: Boolean,
    onClick: () -> Unit,
    onMenu: () -> Unit,
) {
    // A long press does the same as the menu button, so both routes open the actions sheet.
    Card(modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onMenu)) {
        Box {
            // The image is square and cropped; the surfaceVariant background shows whenever no
            // cover is drawn, including while it loads.
            AsyncImage(
                model = album.coverContentUri,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            )
            // The menu button sits over the image's top-end corner, inside the same Box.
            IconButton(onClick = onMenu, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(Icons.Filled.MoreVert, contentDescription = null)
            }
        }
        Column(modifier = Modifier.padding(8.dp)) {
            Text(
                album.name,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The count is passed twice: first to pick the plural form, then as the format
            // argument, so 1 and 5 pick different forms in English.
            Text(
                pluralStringResource(R.plurals.album_photo_count, album.photoCount, album.photoCount),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Zero is handled before pluralStringResource because English never selects a zero
            // quantity; 0 would fall into the other form.
            Text(
                if (album.sharedWithCount == 0) {
                    stringResource(R.string.album_not_shared_yet)
                } else {
                    pluralStringResource(R.plurals.album_shared_with_count, album.sharedWithCount, album.sharedWithCount)
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // No line is drawn when groupName is null; the number of groups is not checked here.
            album.groupName?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            }
            if (isDownloading) {
                Text(stringResource(R.string.album_downloading_label), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** What can be done with one album: download it, share it to another group, or leave it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AlbumActionsSheet(
    isDownloading: Boolean,
    onDownload: () -> Unit,
    onShareToGroup: () -> Unit,
    onLeave: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState()) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            // While the album downloads, the row reads as downloading and ignores taps, so a
            // second download cannot start from here.
            ListItem(
                headlineContent = {
                    Text(
                        stringResource(
                            if (isDownloading) R.string.album_downloading_label else R.string.album_download_full_size_label,
                        ),
                    )
                },
                supportingContent = { Text(stringResource(R.string.album_download_full_size_subtitle)) },
                leadingContent = { Icon(Icons.Filled.Download, contentDescription = null) },
                modifier = Modifier.clickable(enabled = !isDownloading, onClick = onDownload),
            )
            // Sharing is always offered; whether any target group exists is decided later in
            // ShareAlbumToGroupSheet.
            ListItem(
                headlineContent = { Text(stringResource(R.string.album_share_to_another_group_title)) },
                supportingContent = { Text(stringResource(R.string.album_share_to_another_group_subtitle)) },
                leadingContent = { Icon(Icons.Filled.Group, contentDescription = null) },
                modifier = Modifier.clickable(onClick = onShareToGroup),
            )
            // This row only opens the confirmation dialog through onLeave; it calls nothing on the
            // view model itself.
            ListItem(
                headlineContent = { Text(stringResource(R.string.album_leave_sharing_group_title)) },
                supportingContent = { Text(stringResource(R.string.album_leave_sharing_group_subtitle)) },
                leadingContent = { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null) },
                modifier = Modifier.clickable(onClick = onLeave),
            )
        }
    }
}

/** The groups an album can be copied into; a tap picks the group. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShareAlbumToGroupSheet(
    targets: List<ShareTargetGroup>,
    emptyText: String,
    onPick: (groupId: Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet state is remembered per composition, so it is created anew each time
    // shareToGroupFor becomes non-null.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState()) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                stringResource(R.string.album_share_to_another_group_title),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            )
            // The empty text stands in for the list; the LazyColumn below is still composed but
            // has no rows.
            if (targets.isEmpty()) {
                Text(
                    emptyText,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                )
            }
            LazyColumn {
                // Rows are keyed by group id; a tap passes that id back through onPick.
                items(targets, key = { it.id }) { group ->
                    ListItem(
                        headlineContent = { Text(group.name) },
                        modifier = Modifier.clickable { onPick(group.id) },
                    )
                }
            }
        }
    }
}
