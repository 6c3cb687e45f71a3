/*
 * Renders a modal bottom sheet with a title, a message when there are no folders, and a lazy list
 * of folder rows. Each row shows a cover that Coil loads asynchronously, cropped to a 56 dp
 * rounded square, beside a label that combines the folder's name and item count. A tap sends the
 * folder's bucketId to onPick. Rows are never disabled, and nothing here closes the sheet after a
 * pick, so the caller decides when it goes away.
 */
package com.altalin.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.altalin.R
import com.altalin.data.media.DeviceAlbum

/** Lists the phone's photo folders, each with its cover and item count; a tap picks its bucket id. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceAlbumPickerSheet(
    albums: List<DeviceAlbum>,
    onPick: (bucketId: Long) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState()) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            // The title reuses the whole-folder string, which matches the row that leads to this
            // sheet in the chooser.
            Text(
                stringResource(R.string.gallery_add_whole_album_title),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            )
            // When albums is empty, the message shows and the LazyColumn below is still composed,
            // but with no rows.
            if (albums.isEmpty()) {
                Text(
                    stringResource(R.string.gallery_no_device_albums),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                )
            }
            // The LazyColumn sits inside a plain Column, so the title and any empty message stay
            // in place while only the rows scroll.
            LazyColumn {
                // bucketId is the item key, so it must be unique within albums; LazyColumn rejects
                // duplicate keys.
                items(albums, key = { it.bucketId }) { album ->
                    ListItem(
                        headlineContent = {
                            Text(stringResource(R.string.gallery_album_with_count, album.name, album.itemCount))
                        },
                        leadingContent = {
                            AsyncImage(
                                model = album.coverUri,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)),
                            )
                        },
                        modifier = Modifier.clickable { onPick(album.bucketId) },
                    )
                }
            }
        }
    }
}
