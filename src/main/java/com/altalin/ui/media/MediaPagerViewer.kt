/*
 * A full-screen dialog that pages through a list of photos side by side, with a close button, and
 * for the photo on screen an availability badge and a save button. The pager owns the current
 * page; the top bar reads it on each recomposition to decide what the badge and the save button
 * act on. Closing, by the button or by back, only calls onClose, so the caller decides when the
 * viewer goes away.
 */
package com.altalin.ui.media

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.altalin.R

/**
 * Full-screen swipeable viewer over [items], opened at [initialIndex]. The save action shows a
 * "saving" toast and hands the photo on screen to [onDownload].
 */
@Composable
fun MediaPagerViewer(
    items: List<MediaUiModel>,
    initialIndex: Int,
    onClose: () -> Unit,
    onDownload: (MediaUiModel) -> Unit,
) {
    // An index outside the list (e.g. the photo left meanwhile) opens at the nearest photo.
    val pagerState = rememberPagerState(
        initialPage = initialIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0)),
    ) { items.size }
    // Kept for the toast, since the click handler cannot read composition locals.
    val context = LocalContext.current
    // With usePlatformDefaultWidth off the dialog is not held to the platform's default width and
    // can cover the whole screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // Pages are keyed by photo id, so page state stays with its photo when the list
            // changes.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize(), key = { items[it].id }) { page ->
                val item = items[page]
                AsyncImage(
                    model = item.contentUri,
                    contentDescription = item.displayName,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // getOrNull covers an empty list: the page is 0 but there is no photo, so no badge or
            // save button is shown.
            val current = items.getOrNull(pagerState.currentPage)
            // The bar is drawn after the pager, so it sits on top of the photo, and
            // safeDrawingPadding keeps it clear of the status bar and cutouts.
            Row(
                modifier = Modifier.fillMaxWidth().safeDrawingPadding().padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, stringResource(R.string.action_back), tint = Color.White)
                }
                Box(modifier = Modifier.weight(1f))
                if (current != null) {
                    // As in the grid, only received photos carry the availability badge.
                    if (!current.isLocalOrigin) {
                        LocalAvailabilityIconBadge(localAvailability = current.localAvailability)
                    }
                    // The toast shows on tap, and the photo on screen at that moment is passed to
                    // onDownload.
                    IconButton(onClick = {
                        Toast.makeText(context, R.string.media_saving_photo_toast, Toast.LENGTH_SHORT).show()
                        onDownload(current)
                    }) {
                        Icon(Icons.Filled.Download, stringResource(R.string.album_download_full_size_label), tint = Color.White)
                    }
                }
            }
        }
    }
}
