/*
 * Shows a modal bottom sheet with two tappable rows, and each row passes its tap straight to its
 * own callback. A swipe or a scrim tap goes to onDismiss. Nothing here hides the sheet after a row
 * is tapped. A caller that keeps composing it after either choice leaves the sheet on screen.
 */
package com.altalin.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.altalin.R

/**
 * Asks where added photos come from: individual photos, or a whole phone folder. The callers close
 * the sheet themselves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddSourceChooserSheet(
    onChoosePhotos: () -> Unit,
    onChooseWholeAlbum: () -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberModalBottomSheetState keeps the sheet's expansion state across recompositions, so
    // the state is created once for as long as this composable stays composed.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState()) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            // The photo row only reports the choice; launching a picker and handling its result
            // belong to the caller.
            ListItem(
                headlineContent = { Text(stringResource(R.string.gallery_select_photos_title)) },
                supportingContent = { Text(stringResource(R.string.gallery_select_photos_subtitle)) },
                leadingContent = { Icon(Icons.Filled.Photo, contentDescription = null) },
                modifier = Modifier.clickable(onClick = onChoosePhotos),
            )
            // The whole-folder row also only reports the choice, so picking the actual folder is
            // left to the caller.
            ListItem(
                headlineContent = { Text(stringResource(R.string.gallery_add_whole_album_title)) },
                supportingContent = { Text(stringResource(R.string.gallery_add_whole_album_subtitle)) },
                leadingContent = { Icon(Icons.Filled.PhotoLibrary, contentDescription = null) },
                modifier = Modifier.clickable(onClick = onChooseWholeAlbum),
            )
        }
    }
}
