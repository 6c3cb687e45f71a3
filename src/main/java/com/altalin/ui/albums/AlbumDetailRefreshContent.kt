/*
 * Lays out an album as a lazy grid in which the received media come first, each drawn as a tile
 * whose taps, long presses and sync-status taps are sent to the view model, followed by one
 * receiving placeholder per pending item. Selection state is read from the shared State set of
 * ids.
 */
package com.altalin.ui.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.altalin.ui.media.MediaUiModel

/**
 * Grille LazyVerticalGrid d'un album dans le PullToRefreshBox :
 *   - grille d'AlbumPhotoTile pour les items reçus
 *   - puis un placeholder par item en cours de réception ([pendingReceiveCount])
 */
@Composable
fun BoxScope.AlbumDetailRefreshContent(
    mediaItems: List<MediaUiModel>,
    pendingReceiveCount: Int,
    selectionMode: Boolean,
    selectedIds: State<Set<Long>>,
    viewModel: AlbumDetailViewModel
) {
    // Adaptive fits as many columns of at least 112dp as the width allows: 356dp of usable width
    // gives (356 + 2) / (112 + 2) = 3 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(112.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // 1. Items reçus.
        itemsIndexed(mediaItems, key = { _, it -> it.id }) { index, item ->
            val isSelected = selectedIds.value.contains(item.id)
            // Keyed on selectionMode and index so the cached lambda is rebuilt when either changes
            // and never acts on a stale mode or position.
            val onSelect: () -> Unit = remember(selectionMode, viewModel, item, index) {
                {
                    // A tap toggles selection while selection mode is on; otherwise it opens the
                    // viewer at this item's index in mediaItems.
                    if (selectionMode) {
                        viewModel.toggleSelection(item.id)
                    } else {
                        viewModel.openViewer(index)
                    }
                }
            }
            val onOpen: () -> Unit = remember(viewModel, item) {
                { viewModel.openItem(item) }
            }
            val onDelete: () -> Unit = remember(viewModel, item) {
                { viewModel.deleteItem(item) }
            }
            // A long press always toggles selection, whatever the mode.
            AlbumPhotoTile(
                item = item,
                selected = isSelected,
                onTap = onSelect,
                onLongPress = { viewModel.toggleSelection(item.id) },
                onSyncStatusTap = { viewModel.showSyncDetails(item.id) }
            )
        }

        // 2. Placeholders des items encore en réception.
        items(
            count = pendingReceiveCount,
            key = { "skeleton-$it" }
        ) {
            // Placeholder keys are strings, so they cannot clash with the Long ids of received
            // items; a count of zero adds no placeholders.
            AlbumReceivingSkeleton()
        }
    }
}
