/*
 * Shows a modal bottom sheet that lists the candidate albums, each with its optional group name as
 * a second line. Tapping a row reports that album's id through onPick, and swiping the sheet away
 * calls onDismiss. A pick does not close the sheet, so the caller must stop composing it.
 */
package com.altalin.ui.albums

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.altalin.R

/** Lists the other albums the selected photos can be shared into; a tap picks one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareToAnotherAlbumSheet(
    targets: List<ShareTargetAlbum>,
    onPick: (targetAlbumId: Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberModalBottomSheetState keeps the sheet's expansion state across recompositions.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState()) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                stringResource(R.string.photos_share_to_another_album_title),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            )
            // With no targets, this message takes the place of rows; the LazyColumn below is still
            // composed but stays empty.
            if (targets.isEmpty()) {
                Text(
                    stringResource(R.string.album_share_to_another_group_empty),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                )
            }
            LazyColumn {
                // Album ids key the rows, so they must be unique within targets, because
                // LazyColumn rejects duplicate keys. A null groupName leaves out the supporting
                // line altogether.
                items(targets, key = { it.id }) { target ->
                    ListItem(
                        headlineContent = { Text(target.name) },
                        supportingContent = target.groupName?.let { { Text(it) } },
                        modifier = Modifier.clickable { onPick(target.id) },
                    )
                }
            }
        }
    }
}
