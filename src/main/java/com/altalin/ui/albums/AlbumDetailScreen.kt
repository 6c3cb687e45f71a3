/*
 * Shows one album as a three-column photo grid and hosts every dialog and sheet used to act on it.
 * Data comes in as view-model flows collected into Compose state, and user actions go back out as
 * view-model calls. Local remembered flags decide which overlay is visible, while the viewer,
 * sync-details sheet and whole-album confirmation are driven by view-model state instead. A
 * non-empty selection switches the screen into selection mode, which changes the top bar, hides
 * the add button and turns tile taps into selection toggles. Adding photos always passes through a
 * media-permission check before the source chooser opens.
 */
package com.altalin.ui.albums

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.ImageNotSupported
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.altalin.R
import com.altalin.ui.common.NameInputDialog
import com.altalin.ui.common.SnackbarMessage
import com.altalin.ui.common.resolve
import com.altalin.ui.media.AddSourceChooserSheet
import com.altalin.ui.media.DeviceAlbumPickerSheet
import com.altalin.ui.media.DevicePhotoPickerSheet
import com.altalin.ui.media.LocalAvailabilityIconBadge
import com.altalin.ui.media.MediaPagerViewer
import com.altalin.ui.media.MediaUiModel
import com.altalin.ui.media.SelectionMarker
import com.altalin.ui.media.SyncDetailsSheet
import com.altalin.ui.media.SyncStatusBadge

/**
 * Edge length in pixels passed to Coil's size() for every grid tile, so thumbnails are decoded at
 * about 480 by 480 pixels rather than at the source resolution; raising it costs memory per tile.
 */
private const val ALBUM_TILE_DECODE_PX = 480

/**
 * onBack is reachable only from the normal top bar, because in selection mode both the navigation
 * icon and the system back gesture clear the selection instead; promptAddPhotos starts the add
 * flow once on entry.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class, ExperimentalPermissionsApi::class)
@Composable
fun AlbumDetailScreen(
    onBack: () -> Unit,
    promptAddPhotos: Boolean = false,
    viewModel: AlbumDetailViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values can lag behind the view model while the screen is in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Null means no viewer is open; a non-null value is the grid index at which MediaPagerViewer
    // starts.
    val viewerIndex by viewModel.viewerStartIndex.collectAsStateWithLifecycle()
    val selectedIds by viewModel.selectedIds.collectAsStateWithLifecycle()
    val isRefreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()
    val isAddingPhotos by viewModel.isAddingPhotos.collectAsStateWithLifecycle()
    val devicePhotos by viewModel.devicePhotos.collectAsStateWithLifecycle()
    val deviceAlbums by viewModel.deviceAlbums.collectAsStateWithLifecycle()
    val selectedDeviceAlbum by viewModel.selectedDeviceAlbum.collectAsStateWithLifecycle()
    val isDeviceAlbumLoading by viewModel.isDeviceAlbumLoading.collectAsStateWithLifecycle()
    val pickerSelection by viewModel.devicePickerSelectedIds.collectAsStateWithLifecycle()
    val wholeAlbumConfirmation by viewModel.wholeAlbumConfirmation.collectAsStateWithLifecycle()
    val isMultiGroup by viewModel.isMultiGroup.collectAsStateWithLifecycle()
    val shareTargets by viewModel.shareTargets.collectAsStateWithLifecycle()
    val detailsSheet by viewModel.syncDetailsSheet.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // These flags use remember, not rememberSaveable, so an activity recreation closes any open
    // dialog or sheet; state held in the view model is not lost this way.
    var showRenameDialog by remember { mutableStateOf(false) }
    var showDevicePhotoPicker by remember { mutableStateOf(false) }
    var showAddChooser by remember { mutableStateOf(false) }
    var showDeviceAlbums by remember { mutableStateOf(false) }
    var showShareToAnotherAlbum by remember { mutableStateOf(false) }
    var showRemoveDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // showSnackbar suspends until the current snackbar is dismissed, and collect handles one
    // message at a time, so queued messages are shown one after another in arrival order.
    LaunchedEffect(Unit) {
        viewModel.snackbarMessages.collect { message ->
            snackbarHostState.showSnackbar(message.resolve(context))
        }
    }

    // Any uiState other than Content falls back to an empty name, an empty list and zero pending
    // photos, so the grid simply renders empty.
    val content = uiState as? AlbumDetailUiState.Content
    val albumName = content?.albumName.orEmpty()
    val items = content?.items.orEmpty()
    val pendingReceiveCount = content?.pendingReceiveCount ?: 0
    // One selected id is enough to enter selection mode; clearing or un-toggling the last id
    // returns the screen to normal mode.
    val selectionMode = selectedIds.isNotEmpty()

    // Media read access is requested before the add-photos chooser opens; once a pending
    // request is granted, the chooser opens.
    val mediaPermissions = remember {
        // From Android 13 (TIRAMISU, API 33) image access is requested with READ_MEDIA_IMAGES;
        // older versions need READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }
    val mediaPermissionState = rememberMultiplePermissionsState(permissions = mediaPermissions)
    // Set only when the add flow itself launches the permission request, so a grant only opens the
    // chooser if this screen asked for it. A denial leaves the flag true, so a later grant while
    // the screen is composed still opens the chooser.
    val awaitingPickerAfterPermission = remember { mutableStateOf(false) }
    // The effect restarts whenever allPermissionsGranted flips. It does nothing unless the flag is
    // set, and it clears the flag before opening so a single grant opens the chooser only once.
    LaunchedEffect(mediaPermissionState.allPermissionsGranted) {
        if (awaitingPickerAfterPermission.value && mediaPermissionState.allPermissionsGranted) {
            awaitingPickerAfterPermission.value = false
            // Device photos and albums are reloaded before the chooser shows, so either picker
            // opened from it starts with fresh lists.
            viewModel.refreshDeviceLibrary()
            viewModel.loadDeviceAlbums()
            showAddChooser = true
        }
    }

    // Shared by the add button and the entry prompt; it repeats the same three steps as the
    // post-grant branch above.
    val launchAddChooser = {
        viewModel.refreshDeviceLibrary()
        viewModel.loadDeviceAlbums()
        showAddChooser = true
    }

    // Keyed on Unit, so this runs once each time the screen enters composition. If
    // promptAddPhotos changes later, nothing reacts to it.
    LaunchedEffect(Unit) {
        // When permission is already held the chooser opens at once; otherwise it opens from the
        // effect above after the user grants.
        if (promptAddPhotos) {
            if (mediaPermissionState.allPermissionsGranted) {
                launchAddChooser()
            } else {
                awaitingPickerAfterPermission.value = true
                mediaPermissionState.launchMultiplePermissionRequest()
            }
        }
    }

    // While selecting, the system back gesture clears the selection rather than leaving the album.
    BackHandler(enabled = selectionMode) { viewModel.clearSelection() }

    // Content insets cover the top and the sides only.
    val topBarInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)

    Scaffold(
        topBar = {
            if (selectionMode) {
                // In the selection bar the title is just the selected count; for example, three
                // selected tiles give the title "3".
                TopAppBar(
                    title = { Text("${selectedIds.size}") },
                    navigationIcon = {
                        IconButton(onClick = { viewModel.clearSelection() }) {
                            // Close does not navigate; it clears the selection, which brings back
                            // the normal bar.
                            Icon(Icons.Filled.Close, stringResource(R.string.action_back))
                        }
                    },
                    actions = {
                        IconButton(onClick = { viewModel.downloadSelected() }) {
                            Icon(Icons.Filled.Download, stringResource(R.string.album_download_full_size_label))
                        }
                        IconButton(onClick = { viewModel.selectAll() }) {
                            Icon(Icons.Filled.SelectAll, stringResource(R.string.album_select_all))
                        }
                        if (isMultiGroup) {
                            // Shown only when isMultiGroup is true; it opens the share sheet
                            // handled further down instead of sharing directly.
                            IconButton(onClick = { showShareToAnotherAlbum = true }) {
                                Icon(Icons.Filled.Group, stringResource(R.string.photos_share_to_another_album_title))
                            }
                        }
                        IconButton(onClick = { showRemoveDialog = true }) {
                            // Opens the confirmation dialog; nothing is removed until the dialog's
                            // confirm button is pressed.
                            Icon(Icons.Filled.ImageNotSupported, stringResource(R.string.album_remove_selected_content_description))
                        }
                    },
                )
            } else {
                TopAppBar(
                    title = {
                        Column {
                            Text(albumName)
                            // When content is null, groupName is null too, isNullOrEmpty is true,
                            // and the subtitle line is omitted.
                            if (!content?.groupName.isNullOrEmpty()) {
                                Text(
                                    text = content?.groupName.orEmpty(),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
                        }
                    },
                    actions = {
                        IconButton(onClick = { showRenameDialog = true }) {
                            Icon(Icons.Filled.Edit, stringResource(R.string.album_rename_title))
                        }
                    },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (!selectionMode) {
                // Tapping while isAddingPhotos is true returns early, so repeated taps during an
                // add do nothing; the label switches to the adding text to reflect this.
                ExtendedFloatingActionButton(
                    onClick = {
                        if (isAddingPhotos) return@ExtendedFloatingActionButton
                        if (mediaPermissionState.allPermissionsGranted) {
                            launchAddChooser()
                        } else {
                            awaitingPickerAfterPermission.value = true
                            mediaPermissionState.launchMultiplePermissionRequest()
                        }
                    },
                    text = { Text(stringResource(if (isAddingPhotos) R.string.album_detail_adding_label else R.string.album_detail_add_photos_label)) },
                    icon = { Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.album_detail_add_photos_label)) },
                )
            }
        },
        contentWindowInsets = topBarInsets,
    ) { innerPadding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.refreshAlbum() },
            modifier = Modifier.fillMaxSize().padding(innerPadding),
        ) {
            // Items are keyed by item.id, so ids must be unique within the list; a duplicate key
            // makes the lazy grid fail.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
            ) {
                // The index is the item's position in items, and the viewer receives the same
                // list, so openViewer(index) starts on the tapped photo. A long press always
                // toggles, which is how a first tile gets selected while the selection is empty.
                itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
                    AlbumPhotoTile(
                        item = item,
                        selected = item.id in selectedIds,
                        onTap = {
                            if (selectionMode) {
                                viewModel.toggleSelection(item.id)
                            } else {
                                viewModel.openViewer(index)
                            }
                        },
                        onLongPress = { viewModel.toggleSelection(item.id) },
                        onSyncStatusTap = { viewModel.showSyncDetails(item.id) },
                    )
                }
                // Photos still being received show as placeholder tiles.
                this.items(pendingReceiveCount) {
                    // Skeleton tiles come after all real tiles, carry no key and take no clicks; a
                    // pending count of zero adds none.
                    AlbumReceivingSkeleton()
                }
            }
        }
    }

    if (showRemoveDialog) {
        // The count is read at composition, so the title shows the selection size as of this
        // recomposition, for example "3" in the formatted title when three tiles are selected.
        val count = selectedIds.size
        // Confirm calls removeSelectedFromAlbum and then closes the dialog; dismissing or
        // cancelling only closes it and leaves the selection intact.
        AlertDialog(
            onDismissRequest = { showRemoveDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.removeSelectedFromAlbum()
                    showRemoveDialog = false
                }) { Text(stringResource(R.string.action_remove)) }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveDialog = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(pluralStringResource(R.plurals.album_remove_confirm_title, count, count)) },
            text = { Text(pluralStringResource(R.plurals.album_remove_confirm_body, count)) },
        )
    }

    if (showShareToAnotherAlbum) {
        // Picking a target calls shareSelectedToAnotherAlbum with that album id and closes the
        // sheet; dismissing only closes it.
        ShareToAnotherAlbumSheet(
            targets = shareTargets,
            onPick = { targetAlbumId ->
                viewModel.shareSelectedToAnotherAlbum(targetAlbumId)
                showShareToAnotherAlbum = false
            },
            onDismiss = { showShareToAnotherAlbum = false },
        )
    }

    if (showRenameDialog) {
        // Only onDismiss clears showRenameDialog here; onConfirm passes the new name to
        // renameAlbum. The field starts from the current albumName, which is empty while content
        // is absent.
        NameInputDialog(
            title = stringResource(R.string.album_rename_title),
            fieldLabel = stringResource(R.string.label_album_name),
            confirmLabel = stringResource(R.string.action_save),
            initialName = albumName,
            onConfirm = { viewModel.renameAlbum(it) },
            onDismiss = { showRenameDialog = false },
        )
    }

    // Viewer visibility is view-model state rather than a local flag, so it survives activity
    // recreation, and closing goes through closeViewer.
    viewerIndex?.let { startIndex ->
        MediaPagerViewer(
            items = items,
            initialIndex = startIndex,
            onClose = { viewModel.closeViewer() },
            onDownload = { viewModel.downloadMedia(it) },
        )
    }

    // The sheet appears while syncDetailsSheet is non-null, which a tile's sync badge requests
    // through showSyncDetails; retry and dismiss are both left to the view model.
    detailsSheet?.let { sheet ->
        SyncDetailsSheet(
            details = sheet.details,
            onRetry = { viewModel.retryFailedTransfers() },
            onDismiss = { viewModel.dismissSyncDetails() },
        )
    }

    if (showAddChooser) {
        // Choosing photos reloads the device library and albums again before opening the photo
        // picker; choosing a whole album goes straight to the album picker, relying on the lists
        // loaded when the chooser opened.
        AddSourceChooserSheet(
            onChoosePhotos = {
                showAddChooser = false
                viewModel.refreshDeviceLibrary()
                viewModel.loadDeviceAlbums()
                showDevicePhotoPicker = true
            },
            onChooseWholeAlbum = {
                showAddChooser = false
                showDeviceAlbums = true
            },
            onDismiss = { showAddChooser = false },
        )
    }

    if (showDeviceAlbums) {
        // Picking a bucket hands its id to addWholeDeviceAlbum and closes this sheet. The
        // confirmation dialog below is driven by wholeAlbumConfirmation from the view model, not
        // by any local flag.
        DeviceAlbumPickerSheet(
            albums = deviceAlbums,
            onPick = { bucketId ->
                viewModel.addWholeDeviceAlbum(bucketId)
                showDeviceAlbums = false
            },
            onDismiss = { showDeviceAlbums = false },
        )
    }

    // Both buttons and an outside dismiss go through the view model, which must clear
    // wholeAlbumConfirmation for the dialog to disappear. The title's plural form and number both
    // come from photoCount, for example 12 selects the "other" form showing 12.
    wholeAlbumConfirmation?.let { album ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissWholeDeviceAlbumConfirmation() },
            confirmButton = {
                TextButton(onClick = { viewModel.confirmWholeDeviceAlbum() }) {
                    Text(stringResource(R.string.action_add))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissWholeDeviceAlbumConfirmation() }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = {
                Text(
                    pluralStringResource(
                        R.plurals.album_add_whole_confirm_title,
                        album.photoCount,
                        album.photoCount,
                    ),
                )
            },
            text = {
                Text(stringResource(R.string.album_add_whole_confirm_body))
            },
        )
    }

    if (showDevicePhotoPicker) {
        // In-sheet selections live in the view model as pickerSelection. Confirm adds them,
        // dismiss clears them, and results from the system picker, limited to images by ImageOnly,
        // bypass that selection and go straight to addPhotos.
        DevicePhotoPickerSheet(
            devicePhotos = devicePhotos,
            selectedIds = pickerSelection,
            deviceAlbums = deviceAlbums,
            selectedAlbum = selectedDeviceAlbum,
            isLoading = isDeviceAlbumLoading,
            onSelectAlbum = { viewModel.selectDeviceAlbum(it) },
            onToggle = { viewModel.toggleDevicePickerSelection(it) },
            onConfirm = {
                viewModel.addSelectedDevicePhotos()
                showDevicePhotoPicker = false
            },
            onDismiss = {
                viewModel.clearDevicePickerSelection()
                showDevicePhotoPicker = false
            },
            onSystemPickerResult = { uris ->
                viewModel.addPhotos(uris)
                showDevicePhotoPicker = false
            },
            systemPickerMediaType = ActivityResultContracts.PickVisualMedia.ImageOnly,
        )
    }

}

/**
 * Square tile on which tap and long press arrive through combinedClickable; the caller decides
 * what each one means, so the tile holds no selection logic of its own.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AlbumPhotoTile(
    item: MediaUiModel,
    selected: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onSyncStatusTap: () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .aspectRatio(1f)
                .combinedClickable(onClick = onTap, onLongClick = onLongPress),
        contentAlignment = Alignment.TopStart,
    ) {
        val context = LocalContext.current
        // Coil's Scale.FILL decodes so that both sides reach the requested size, and
        // ContentScale.Crop then trims the overflow so the square is filled without letterboxing.
        AsyncImage(
            model =
                ImageRequest
                    .Builder(context)
                    .data(item.contentUri)
                    .size(ALBUM_TILE_DECODE_PX)
                    .scale(Scale.FILL)
                    .build(),
            contentDescription = item.displayName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // A selected tile gets a 35% black scrim and a top-start marker, and its status badge is
        // hidden until it is deselected.
        if (selected) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
            SelectionMarker(selected = true, modifier = Modifier.align(Alignment.TopStart).padding(4.dp))
        } else {
            // The top-end corner shows the sync status for local-origin photos and the
            // local-availability icon for received photos.
            if (item.isLocalOrigin) {
                // Only local-origin items get the tappable sync badge, which is the sole path to
                // onSyncStatusTap.
                SyncStatusBadge(
                    status = item.status,
                    syncedCount = item.syncedCount,
                    syncTotal = item.syncTotal,
                    onTap = onSyncStatusTap,
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                )
            } else {
                LocalAvailabilityIconBadge(
                    localAvailability = item.localAvailability,
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                )
            }
        }
    }
}

/** Pulsing placeholder tile. */
@Composable
internal fun AlbumReceivingSkeleton() {
    // Alpha runs from 0.3 to 0.6 over 800 ms and then back in Reverse mode, so one full pulse
    // takes 1.6 seconds and repeats while the tile is composed.
    val infiniteTransition = rememberInfiniteTransition(label = "skeleton")
    val alpha by
        infiniteTransition.animateFloat(
            initialValue = 0.3f,
            targetValue = 0.6f,
            animationSpec =
                infiniteRepeatable(
                    animation = tween(800),
                    repeatMode = RepeatMode.Reverse,
                ),
            label = "skeletonAlpha",
        )
    // The tile is square like AlbumPhotoTile, so placeholders line up with real photos in the
    // grid, and it is tinted surfaceVariant at the animated alpha.
    Box(
        modifier =
            Modifier
                .aspectRatio(1f)
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(
                        alpha = alpha,
                    ),
                ),
    )
}
