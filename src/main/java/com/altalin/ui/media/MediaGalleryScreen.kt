/*
 * The gallery screen turns the state flows of MediaGalleryViewModel into a photo grid and a chain
 * of sheets and dialogs. Plain local booleans decide which sheet is open, and each step of the add
 * flow clears its own flag before setting the next one. The add flow runs from the add button
 * through the photo permission to a source chooser, then to the in-app or system picker or a whole
 * phone folder, and on to the album picker, which shares into an existing album or a new one. The
 * view model holds the staged photos between the picker and the album picker; the screen only
 * passes ids and switches flags. A non-empty gallery selection switches the screen into selection
 * mode, which changes the button, the header, the tap action and back handling.
 */
package com.altalin.ui.media

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import com.altalin.R
import com.altalin.ui.albums.AlbumUi
import com.altalin.ui.common.EmptyState
import com.altalin.ui.common.NameInputDialog
import com.altalin.ui.common.rememberGridColumns
import com.altalin.ui.common.resolve
import com.altalin.ui.tour.coachMarkTarget
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.accompanist.permissions.shouldShowRationale
import kotlinx.coroutines.flow.merge

/** Decode size in pixels for gallery tiles, as in the album grid. */
private const val GALLERY_TILE_DECODE_PX = 480

/**
 * The Gallery tab: every photo shared in the family's albums, with its sync state. Photos are
 * added from the phone (in-app picker, system picker or a whole folder) and shared into an
 * existing or a new album.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalPermissionsApi::class)
@Composable
fun MediaGalleryScreen(
    onAlbumClick: (Long) -> Unit = {},
    sharedUris: List<Uri>? = null,
    onSharedUrisConsumed: () -> Unit = {},
    viewModel: MediaGalleryViewModel = hiltViewModel(),
) {
    // Each flow is collected with the lifecycle, so collection pauses while the screen is below
    // the started state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val selectedIds by viewModel.selectedIds.collectAsStateWithLifecycle()
    val viewingId by viewModel.viewingId.collectAsStateWithLifecycle()
    val isSharing by viewModel.isSharing.collectAsStateWithLifecycle()
    val devicePhotos by viewModel.devicePhotos.collectAsStateWithLifecycle()
    val deviceAlbums by viewModel.deviceAlbums.collectAsStateWithLifecycle()
    val selectedDeviceAlbum by viewModel.selectedDeviceAlbum.collectAsStateWithLifecycle()
    val isDeviceAlbumLoading by viewModel.isDeviceAlbumLoading.collectAsStateWithLifecycle()
    val pickerSelection by viewModel.devicePickerSelectedIds.collectAsStateWithLifecycle()
    val recommendedAlbums by viewModel.recommendedAlbums.collectAsStateWithLifecycle()
    val albums by viewModel.albums.collectAsStateWithLifecycle()
    val detailsSheet by viewModel.syncDetailsSheet.collectAsStateWithLifecycle()
    val wholeAlbumConfirmation by viewModel.wholeAlbumConfirmation.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // These flags use remember, not rememberSaveable, so an open sheet or dialog closes when the
    // activity is recreated.
    var showAddChooser by remember { mutableStateOf(false) }
    var showDevicePhotoPicker by remember { mutableStateOf(false) }
    var showDeviceAlbums by remember { mutableStateOf(false) }
    var showAlbumPicker by remember { mutableStateOf(false) }
    var showNewAlbumDialog by remember { mutableStateOf(false) }

    // Both message streams of the view model end up in the same snackbar host, one at a time.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it starts once when the screen enters composition and is
        // cancelled when it leaves.
        merge(viewModel.messages, viewModel.snackbarMessages).collect { message ->
            snackbarHostState.showSnackbar(message.resolve(context))
        }
    }
    // The whole-folder path stages its photos, then asks for the destination album.
    LaunchedEffect(Unit) {
        // The event carries nothing used here; it only opens the album picker.
        viewModel.openAlbumPickerEvents.collect { showAlbumPicker = true }
    }
    // Photos shared into the app from elsewhere are imported and staged, then the album picker
    // asks where they go.
    LaunchedEffect(sharedUris) {
        // This effect runs again only when a different list arrives. onSharedUrisConsumed lets the
        // caller drop the list once it is imported, so the same photos are not staged again if the
        // screen comes back with that list.
        if (!sharedUris.isNullOrEmpty()) {
            viewModel.addPickedPhotos(sharedUris.map(Uri::toString))
            showAlbumPicker = true
            onSharedUrisConsumed()
        }
    }

    val mediaPermissions = remember {
        // From Android 13 (TIRAMISU) the storage read permission is split by media type, and
        // READ_MEDIA_IMAGES covers images only; older versions need READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }
    val mediaPermissionState = rememberMultiplePermissionsState(permissions = mediaPermissions)
    // Kept with rememberSaveable so that, after a recreation, the rationale still knows the user
    // was already asked.
    var askedForPermission by rememberSaveable { mutableStateOf(false) }
    // Set only by the add button, so a grant from the rationale card does not pop the chooser
    // open.
    val awaitingChooserAfterPermission = remember { mutableStateOf(false) }
    // With access granted, the phone's photos are scanned (again); a grant asked for by the add
    // button then opens the chooser.
    LaunchedEffect(mediaPermissionState.allPermissionsGranted) {
        if (mediaPermissionState.allPermissionsGranted) {
            viewModel.onPermissionGranted()
            if (awaitingChooserAfterPermission.value) {
                awaitingChooserAfterPermission.value = false
                // Device folders start loading before the chooser opens, as the add button does
                // when access is already granted.
                viewModel.loadDeviceAlbums()
                showAddChooser = true
            }
        }
    }
    // The same request is used by the add button and by the rationale card.
    val requestPermission = {
        askedForPermission = true
        mediaPermissionState.launchMultiplePermissionRequest()
    }

    val selectionMode = selectedIds.isNotEmpty()
    // Back clears the selection only while something is selected; otherwise back is left to the
    // system.
    BackHandler(enabled = selectionMode) { viewModel.clearSelection() }

    // The zero window insets stop the Scaffold from adding system bar padding to innerPadding.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (selectionMode) {
                // In selection mode the button opens the album picker; what is shared on pick is
                // decided by shareToAlbum in the view model.
                ExtendedFloatingActionButton(
                    onClick = { showAlbumPicker = true },
                    text = { Text(stringResource(R.string.gallery_share_to_album_title)) },
                    icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                )
            } else {
                // Without access, the button records that the chooser is wanted and asks for
                // permission; the grant effect above then opens the chooser.
                ExtendedFloatingActionButton(
                    onClick = {
                        if (mediaPermissionState.allPermissionsGranted) {
                            viewModel.loadDeviceAlbums()
                            showAddChooser = true
                        } else {
                            awaitingChooserAfterPermission.value = true
                            requestPermission()
                        }
                    },
                    text = { Text(stringResource(R.string.album_detail_add_photos_label)) },
                    icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                    modifier = Modifier.coachMarkTarget("gallery_add_photos"),
                )
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Selection header: a close button that clears the selection and the count of ticked
            // photos.
            if (selectionMode) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = { viewModel.clearSelection() }) {
                        Icon(Icons.Filled.Close, stringResource(R.string.action_cancel))
                    }
                    Text(
                        pluralStringResource(R.plurals.album_selected_count, selectedIds.size, selectedIds.size),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            // The card stays until every requested permission is granted.
            if (!mediaPermissionState.allPermissionsGranted) {
                // On a first visit neither condition holds and the first text shows. After one
                // refusal the system reports that a rationale should be shown, so the denied text
                // shows. Once asking was recorded, the denied text stays even when the system
                // stops reporting a rationale.
                val denied = askedForPermission || mediaPermissionState.permissions.any { it.status.shouldShowRationale }
                PermissionRationale(
                    text = stringResource(
                        if (denied) R.string.gallery_permission_rationale_denied else R.string.gallery_permission_rationale_initial,
                    ),
                    onGrant = requestPermission,
                )
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Binding the state to a val lets the Content branch smart-cast to reach items.
                when (val state = uiState) {
                    MediaUiState.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    MediaUiState.Empty -> EmptyState(
                        illustration = R.drawable.ic_empty_gallery,
                        message = stringResource(R.string.gallery_empty_message),
                    )
                    is MediaUiState.Content -> LazyVerticalGrid(
                        columns = rememberGridColumns(),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(2.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // The recent albums row spans the whole grid width and is hidden in
                        // selection mode. Its string key cannot clash with the numeric photo ids.
                        if (recommendedAlbums.isNotEmpty() && !selectionMode) {
                            item(key = "recent-albums", span = { GridItemSpan(maxLineSpan) }) {
                                RecentAlbumsRow(albums = recommendedAlbums, onAlbumClick = onAlbumClick)
                            }
                        }
                        // A tap opens the viewer unless something is selected, in which case it
                        // toggles the photo; a long press always toggles, which is how selection
                        // mode starts.
                        items(state.items, key = { it.id }) { item ->
                            GalleryPhotoTile(
                                item = item,
                                selected = item.id in selectedIds,
                                onTap = {
                                    if (selectionMode) viewModel.toggleSelection(item.id) else viewModel.openViewer(item.id)
                                },
                                onLongPress = { viewModel.toggleSelection(item.id) },
                                onSyncStatusTap = { viewModel.showSyncDetails(item.id) },
                            )
                        }
                    }
                }
            }
        }
    }

    // Outside the Content state the viewer gets an empty list.
    val items = (uiState as? MediaUiState.Content)?.items.orEmpty()
    // The viewer shows while viewingId is set. If the id is no longer in the list, indexOfFirst
    // returns -1, which the viewer clamps to the first photo.
    viewingId?.let { id ->
        MediaPagerViewer(
            items = items,
            initialIndex = items.indexOfFirst { it.id == id },
            onClose = { viewModel.closeViewer() },
            onDownload = { viewModel.downloadMedia(it) },
        )
    }

    // The sync details sheet shows while the view model holds one; its retry and dismiss go back
    // to the view model.
    detailsSheet?.let { sheet ->
        SyncDetailsSheet(
            details = sheet.details,
            onRetry = { viewModel.retryFailedTransfers() },
            onDismiss = { viewModel.dismissSyncDetails() },
        )
    }

    // Each choice closes the chooser before opening its sheet, so only one sheet is open at a
    // time.
    if (showAddChooser) {
        AddSourceChooserSheet(
            onChoosePhotos = {
                showAddChooser = false
                showDevicePhotoPicker = true
            },
            onChooseWholeAlbum = {
                showAddChooser = false
                showDeviceAlbums = true
            },
            onDismiss = { showAddChooser = false },
        )
    }

    // Confirming stages the ticked phone photos in the view model and moves on to the album
    // picker. Dismissing clears the ticks, so the next visit starts empty. Photos from the system
    // picker are staged by addPickedPhotos and go to the album picker the same way.
    if (showDevicePhotoPicker) {
        DevicePhotoPickerSheet(
            devicePhotos = devicePhotos,
            selectedIds = pickerSelection,
            deviceAlbums = deviceAlbums,
            selectedAlbum = selectedDeviceAlbum,
            isLoading = isDeviceAlbumLoading,
            onSelectAlbum = { viewModel.selectDeviceAlbum(it) },
            onToggle = { viewModel.toggleDevicePickerSelection(it) },
            onConfirm = {
                viewModel.confirmDevicePickerSelection()
                showDevicePhotoPicker = false
                showAlbumPicker = true
            },
            onDismiss = {
                viewModel.clearDevicePickerSelection()
                showDevicePhotoPicker = false
            },
            onSystemPickerResult = { uris ->
                viewModel.addPickedPhotos(uris)
                showDevicePhotoPicker = false
                showAlbumPicker = true
            },
        )
    }

    // Picking a folder only hands its bucket id to the view model and closes the sheet; the
    // confirmation dialog below and the album picker follow from view model state and events.
    if (showDeviceAlbums) {
        DeviceAlbumPickerSheet(
            albums = deviceAlbums,
            onPick = { bucketId ->
                viewModel.addWholeDeviceAlbum(bucketId)
                showDeviceAlbums = false
            },
            onDismiss = { showDeviceAlbums = false },
        )
    }

    // The dialog follows wholeAlbumConfirmation: it shows while that is non-null, and outside
    // taps, back and cancel all go to the same dismiss call.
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
                Text(pluralStringResource(R.plurals.album_add_whole_confirm_title, album.photoCount, album.photoCount))
            },
            text = { Text(stringResource(R.string.album_add_whole_confirm_body)) },
        )
    }

    // The picker closes as soon as an album is picked, while the view model carries out the share;
    // isSharing is passed in for the time the share is running.
    if (showAlbumPicker) {
        AlbumPickerSheet(
            recommended = recommendedAlbums,
            albums = albums,
            isSharing = isSharing,
            onPick = { albumId ->
                viewModel.shareToAlbum(albumId)
                showAlbumPicker = false
            },
            onNewAlbum = {
                showAlbumPicker = false
                showNewAlbumDialog = true
            },
            onDismiss = { showAlbumPicker = false },
        )
    }

    // The typed name goes to shareToNewAlbum; the flag is cleared only through onDismiss.
    if (showNewAlbumDialog) {
        NameInputDialog(
            title = stringResource(R.string.album_create_title),
            fieldLabel = stringResource(R.string.label_album_name),
            confirmLabel = stringResource(R.string.action_create),
            onConfirm = { viewModel.shareToNewAlbum(it) },
            onDismiss = { showNewAlbumDialog = false },
        )
    }
}

/** Why photo access is needed, with the button that asks for it. */
@Composable
private fun PermissionRationale(text: String, onGrant: () -> Unit) {
    // A rounded card in the surface variant colour, inset from the screen edges.
    Surface(
        color = MaterialTheme.colorScheme.surfaceVariant,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth().padding(8.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text, style = MaterialTheme.typography.bodyMedium)
            Button(onClick = onGrant, modifier = Modifier.padding(top = 8.dp)) {
                Text(stringResource(R.string.gallery_grant_access))
            }
        }
    }
}

/** The recently used albums above the grid; a tap opens the album. */
@Composable
private fun RecentAlbumsRow(albums: List<AlbumUi>, onAlbumClick: (Long) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(
            stringResource(R.string.gallery_recommended_albums_title),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each card has a fixed width of 120 dp, so the row scrolls once there are more albums
            // than fit across the screen.
            items(albums, key = { it.id }) { album ->
                Card(onClick = { onAlbumClick(album.id) }, modifier = Modifier.width(120.dp)) {
                    // The cover is a square crop over a surface variant background, which stays
                    // visible until the image loads or if it does not load.
                    AsyncImage(
                        model = album.coverContentUri,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    )
                    // Long album names are cut to one line with an ellipsis so all cards keep the
                    // same height.
                    Text(
                        album.name,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(8.dp),
                    )
                }
            }
        }
    }
}

/** One gallery photo: sync badge on own photos, availability badge on received ones. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GalleryPhotoTile(
    item: MediaUiModel,
    selected: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onSyncStatusTap: () -> Unit,
) {
    // combinedClickable gives one tile both the tap and the long press; the clip rounds the photo
    // corners.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(2.dp))
            .combinedClickable(onClick = onTap, onLongClick = onLongPress),
    ) {
        // Coil decodes to about GALLERY_TILE_DECODE_PX with Scale.FILL, so a full-size photo is
        // not decoded for each small tile, and ContentScale.Crop then fills the square.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(item.contentUri)
                .size(GALLERY_TILE_DECODE_PX)
                .scale(Scale.FILL)
                .build(),
            contentDescription = item.displayName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Only one badge shows: the selection marker wins, then the sync badge for photos shared
        // from this phone, otherwise the availability badge.
        if (selected) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
            SelectionMarker(selected = true, modifier = Modifier.align(Alignment.TopStart).padding(4.dp))
        } else if (item.isLocalOrigin) {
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
