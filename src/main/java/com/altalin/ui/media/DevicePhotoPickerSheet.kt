/*
 * A full-height bottom sheet where the user picks photos from one phone folder, or from all
 * photos, and confirms them, with a button that hands off to the system picker instead. The sheet
 * keeps no state of its own: the caller supplies the photo list, the ticked ids, the folder choice
 * and the loading flag, and each tap is only reported back. Choosing a folder goes out through
 * onSelectAlbum and the caller answers with new devicePhotos; a tile tap goes out through onToggle
 * and comes back as a new selectedIds. The system picker path never touches selectedIds and
 * delivers its picks straight to onSystemPickerResult.
 */
package com.altalin.ui.media

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.altalin.R
import com.altalin.data.media.DeviceAlbum

/**
 * In-app photo picker over the phone's photos: folder chips ("Recents" for all photos), a grid to
 * tick photos, and an add button with the count. The toggled ids are the app's media item ids.
 * The top-end button falls back to the system photo picker, whose picks come back as URI strings
 * through [onSystemPickerResult].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicePhotoPickerSheet(
    devicePhotos: List<MediaUiModel>,
    selectedIds: Set<Long>,
    deviceAlbums: List<DeviceAlbum>,
    selectedAlbum: DeviceAlbum?,
    isLoading: Boolean,
    onSelectAlbum: (DeviceAlbum?) -> Unit,
    onToggle: (Long) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onSystemPickerResult: (List<String>) -> Unit,
    systemPickerMediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType =
        ActivityResultContracts.PickVisualMedia.ImageAndVideo,
) {
    // The launcher is registered during composition and kept by remember, so the button below can
    // launch it on any recomposition and the result still reaches this callback.
    val systemPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        // Backing out of the system picker returns an empty list, which is not a result.
        if (uris.isNotEmpty()) onSystemPickerResult(uris.map(Uri::toString))
    }
    // skipPartiallyExpanded opens the sheet fully expanded so the grid gets the whole height. A
    // swipe or scrim tap only calls onDismiss; clearing the ticks is up to the caller.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // fillMaxHeight gives the column a fixed height, so the weighted grid area below takes
        // what the header, chips and button leave.
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight pushes the system picker button to the far end of the row.
                Text(
                    stringResource(R.string.gallery_select_photos_title),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // The system picker uses systemPickerMediaType, which defaults to images and
                // videos, independently of what the in-app grid lists.
                IconButton(onClick = { systemPicker.launch(PickVisualMediaRequest(systemPickerMediaType)) }) {
                    Icon(Icons.Filled.PhotoLibrary, stringResource(R.string.gallery_select_photos_subtitle))
                }
            }
            // Folder chips: first a chip for no folder (null), then one chip per device album.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This chip is selected exactly when selectedAlbum is null, and tapping it sends
                // null back.
                item {
                    FilterChip(
                        selected = selectedAlbum == null,
                        onClick = { onSelectAlbum(null) },
                        label = { Text(stringResource(R.string.gallery_recents_label)) },
                    )
                }
                // Chips are keyed and compared by bucketId rather than by object, so a DeviceAlbum
                // rebuilt with the same bucketId still shows as selected. Lazy list keys must be
                // unique, so two albums with one bucketId would make the row throw.
                items(deviceAlbums, key = { it.bucketId }) { album ->
                    FilterChip(
                        selected = selectedAlbum?.bucketId == album.bucketId,
                        onClick = { onSelectAlbum(album) },
                        label = { Text(album.name) },
                    )
                }
            }
            // The weight makes this box fill the space between chips and button, and centring
            // places the spinner or the empty message in the middle of it.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Loading is checked first, so while a folder is being fetched a spinner shows
                // rather than the empty message, even if the list is empty at that moment.
                when {
                    isLoading -> CircularProgressIndicator()
                    devicePhotos.isEmpty() -> Text(
                        stringResource(R.string.gallery_no_photos_found),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    else -> LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(2.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Tiles are keyed by photo id, which must be unique in devicePhotos; the
                        // selected flag is recomputed from selectedIds on each recomposition.
                        items(devicePhotos, key = { it.id }) { photo ->
                            val selected = photo.id in selectedIds
                            // The whole square tile is the tap target, and a tap only reports the
                            // id; the tick appears once the caller returns a selectedIds that
                            // contains it.
                            Box(modifier = Modifier.aspectRatio(1f).clickable { onToggle(photo.id) }) {
                                AsyncImage(
                                    model = photo.contentUri,
                                    contentDescription = photo.displayName,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize(),
                                )
                                // The dimming layer sits between the image and the marker, so only
                                // the photo is darkened, not the marker.
                                if (selected) {
                                    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
                                }
                                // The marker is drawn on every tile and is told whether this one
                                // is ticked.
                                SelectionMarker(
                                    selected = selected,
                                    modifier = Modifier.align(Alignment.TopStart).padding(4.dp),
                                )
                            }
                        }
                    }
                }
            }
            // The button is disabled with nothing ticked, so onConfirm never fires on an empty
            // selection.
            Button(
                onClick = onConfirm,
                enabled = selectedIds.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                // With three photos ticked the label reads the add text, a middle dot and the
                // plural phrase for 3; with none it is the add text alone, on the disabled button.
                val count = selectedIds.size
                Text(
                    if (count == 0) {
                        stringResource(R.string.action_add)
                    } else {
                        // In pluralStringResource the first count picks the plural form and the
                        // second fills the number into the text.
                        stringResource(R.string.action_add) + " · " +
                            pluralStringResource(R.plurals.album_selected_count, count, count)
                    },
                )
            }
        }
    }
}
