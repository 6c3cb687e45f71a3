/*
 * Builds one lazy list inside a modal bottom sheet: a fixed header item, an optional recommended
 * section, then one row per album option. Both lists call the same onPick with the album's id, so
 * an album listed in both sections gives the same result from either row. isSharing shows a
 * progress bar and turns off the click on every row, including New album. A swipe or scrim tap
 * still reaches onDismiss.
 */
package com.altalin.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.altalin.R
import com.altalin.ui.albums.AlbumUi

/**
 * Picks the album the staged photos are shared into: a "New album" row, the recent albums, then
 * every album. Rows are disabled while a share is in flight.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AlbumPickerSheet(
    recommended: List<AlbumUi>,
    albums: List<AlbumOption>,
    isSharing: Boolean,
    onPick: (albumId: Long) -> Unit,
    onNewAlbum: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState()) {
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            // The title, the progress bar and the New album row share one item, so they scroll
            // together as the first entry of the list.
            item {
                Text(
                    stringResource(R.string.gallery_share_to_album_title),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                )
                // The bar is composed only while isSharing is true, so it appears between the
                // title and New album and pushes that row down.
                if (isSharing) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                ListItem(
                    headlineContent = { Text(stringResource(R.string.gallery_new_album_option)) },
                    leadingContent = { Icon(Icons.Filled.Add, contentDescription = null) },
                    modifier = Modifier.clickable(enabled = !isSharing, onClick = onNewAlbum),
                )
            }
            // When recommended is empty, neither its label nor its rows are emitted, and the full
            // album list follows New album directly.
            if (recommended.isNotEmpty()) {
                item {
                    Text(
                        stringResource(R.string.gallery_recommended_albums_title),
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                    )
                }
                // The string prefix keeps these keys apart from the Long ids used for the full
                // list below. LazyColumn needs unique keys, and the same album can appear in both
                // lists.
                items(recommended, key = { "recommended-${it.id}" }) { album ->
                    ListItem(
                        headlineContent = { Text(album.name) },
                        supportingContent = {
                            Text(pluralStringResource(R.plurals.album_photo_count, album.photoCount, album.photoCount))
                        },
                        modifier = Modifier.clickable(enabled = !isSharing) { onPick(album.id) },
                    )
                }
            }
            // A null groupName makes supportingContent null, so the row is laid out without a
            // second line instead of with an empty one.
            items(albums, key = { it.id }) { album ->
                ListItem(
                    headlineContent = { Text(album.name) },
                    supportingContent = album.groupName?.let { { Text(it) } },
                    modifier = Modifier.clickable(enabled = !isSharing) { onPick(album.id) },
                )
            }
        }
    }
}
