package com.altalin.ui.albums

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.altalin.analytics.Analytics
import com.altalin.data.local.dao.OriginalRequestDao
import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.OriginalRequest
import com.altalin.data.local.entity.OriginalRequestState
import com.altalin.data.media.DeviceAlbum
import com.altalin.data.media.MediaDownloader
import com.altalin.data.media.MediaLibrary
import com.altalin.data.media.PickedMediaImporter
import com.altalin.data.sync.TransferFailureReporter
import com.altalin.data.transfer.IncomingReceiveTracker
import com.altalin.domain.model.ShareResult
import com.altalin.domain.repository.AlbumRepository
import com.altalin.domain.repository.GroupRepository
import com.altalin.domain.sync.OriginalFetchTrigger
import com.altalin.domain.sync.SyncTrigger
import com.altalin.domain.transfer.MediaPuller
import com.altalin.domain.usecase.ShareMediaIntoAlbumUseCase
import com.altalin.ui.common.SnackbarMessage
import com.altalin.ui.media.MediaUiModel
import com.altalin.ui.media.SyncDetailsUi
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Clock
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

@HiltViewModel
class AlbumDetailViewModel @Inject constructor(
    internal val albumRepository: AlbumRepository,
    private val groupRepository: GroupRepository,
    private val mediaLibrary: MediaLibrary,
    private val pickedMediaImporter: PickedMediaImporter,
    private val shareMediaIntoAlbum: ShareMediaIntoAlbumUseCase,
    internal val mediaDownloader: MediaDownloader,
    internal val originalRequestDao: OriginalRequestDao,
    internal val originalFetchTrigger: OriginalFetchTrigger,
    private val mediaPuller: MediaPuller,
    private val syncTrigger: SyncTrigger,
    private val failureReporter: TransferFailureReporter,
    private val incomingReceiveTracker: IncomingReceiveTracker,
    internal val clock: Clock,
    private val analytics: Analytics,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * A missing navigation argument fails here with IllegalArgumentException when the ViewModel is
     * created.
     */
    internal val albumId: Long = requireNotNull<Long>(savedStateHandle["albumId"]) {
        "albumId argument missing"
    }

    /**
     * combine emits only after all four flows have emitted once, so Loading lasts until then. The
     * 5 s WhileSubscribed window keeps the upstream alive across a brief unsubscribe, such as a
     * configuration change.
     */
    val uiState: StateFlow<AlbumDetailUiState> =
        combine(
            albumRepository.observeAlbumWithMedia(albumId),
            incomingReceiveTracker.counts,
            groupRepository.observeGroups(),
            failureReporter.observeCountsForAlbum(albumId),
        ) { album, counts, groups, transferCounts ->
            buildAlbumDetailUiState(album, counts, groups, transferCounts)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), AlbumDetailUiState.Loading)

    // The device albums offered in the in-app photo picker; loaded by [loadDeviceAlbums].
    private val _deviceAlbums = MutableStateFlow<List<DeviceAlbum>>(emptyList())
    val deviceAlbums: StateFlow<List<DeviceAlbum>> = _deviceAlbums.asStateFlow()

    // The device album whose photos the picker grid is showing, or null for "All photos".
    private val _selectedDeviceAlbum = MutableStateFlow<DeviceAlbum?>(null)
    val selectedDeviceAlbum: StateFlow<DeviceAlbum?> = _selectedDeviceAlbum.asStateFlow()

    // The picked album's MediaStore ids. Null = "All photos" view.
    private val _selectedDeviceAlbumMediaStoreIds = MutableStateFlow<Set<Long>?>(null)

    // True while [selectDeviceAlbum] is loading the picked album's id list.
    private val _isDeviceAlbumLoading = MutableStateFlow(false)
    val isDeviceAlbumLoading: StateFlow<Boolean> = _isDeviceAlbumLoading.asStateFlow()

    // Counts album selections so that only the latest lookup applies its result.
    private var deviceAlbumRequest = 0

    /**
     * A null id set leaves the photos unfiltered, which is the "All photos" view.
     */
    val devicePhotos: StateFlow<List<MediaUiModel>> =
        combine(
            mediaLibrary.observeMedia(),
            _selectedDeviceAlbumMediaStoreIds,
        ) { photos, mediaStoreIds -> devicePhotos(photos, mediaStoreIds) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    // Device photos picked in the picker grid; they are added together by
    // [addSelectedDevicePhotos]. Separate from [selectedIds], which selects photos
    // already in the album.
    private val _devicePickerSelectedIds = MutableStateFlow<Set<Long>>(emptySet())
    val devicePickerSelectedIds: StateFlow<Set<Long>> = _devicePickerSelectedIds.asStateFlow()

    // A whole device album larger than the threshold waits here for the user's confirmation.
    private val _wholeAlbumConfirmation = MutableStateFlow<PendingWholeAlbum?>(null)
    val wholeAlbumConfirmation: StateFlow<PendingWholeAlbum?> = _wholeAlbumConfirmation.asStateFlow()

    // The sync-details bottom sheet is shown for one media item at a time; null = closed.
    private val _syncDetailsSheet = MutableStateFlow<SyncDetailsUi?>(null)
    val syncDetailsSheet: StateFlow<SyncDetailsUi?> = _syncDetailsSheet.asStateFlow()

    /**
     * Opens the sync-details sheet for [mediaItemId], listing its recorded transfer
     * failures within this album.
     */
    fun showSyncDetails(mediaItemId: Long) {
        // The sheet opens only after the failure details have been loaded.
        viewModelScope.launch {
            _syncDetailsSheet.value =
                SyncDetailsUi(
                    mediaItemId = mediaItemId,
                    details = failureReporter.detailsFor(mediaItemId, albumId),
                )
        }
    }

    fun dismissSyncDetails() {
        _syncDetailsSheet.value = null
    }

    /**
     * Retries the failed transfers of the item whose sync-details sheet is open, then
     * closes the sheet.
     */
    fun retryFailedTransfers() {
        // Does nothing when the sheet is closed. The item id is captured before the launch, so
        // closing the sheet meanwhile does not change which item is retried.
        val sheet = _syncDetailsSheet.value ?: return
        viewModelScope.launch {
            failureReporter.retry(sheet.mediaItemId, albumId)
            _syncDetailsSheet.value = null
            _snackbarMessages.send(SnackbarMessage.Retrying)
        }
    }

    // Pull-to-refresh state; the outcome is reported as a Snackbar.
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    fun refreshAlbum() {
        // viewModelScope runs on Dispatchers.Main.immediate, so when called on the main thread the
        // flag below is set before this call returns, and overlapping refreshes are skipped.
        if (_isRefreshing.value) return
        viewModelScope.launch {
            _isRefreshing.value = true
            try {
                // Push this device's own edits out before pulling the album from peers.
                syncTrigger.requestImmediateSync()
                val album = albumRepository.observeAlbumWithMedia(albumId).first()
                val syncKey = album?.album?.syncKey
                // A null key, including the case where the album no longer exists, means there is
                // nothing to pull from peers yet.
                if (syncKey == null) {
                    _snackbarMessages.send(SnackbarMessage.AlbumNotRefreshableYet)
                    // Returning inside try still runs finally, so the refreshing flag is reset.
                    return@launch
                }
                val summary = mediaPuller.requestAlbum(syncKey)
                _snackbarMessages.send(
                    SnackbarMessage.AlbumRefreshResult(
                        peersAsked = summary.peersAsked,
                        peersReached = summary.peersReached,
                    ),
                )
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    /** Renames this album, then requests an immediate sync. */
    fun renameAlbum(name: String) {
        viewModelScope.launch {
            albumRepository.renameAlbum(albumId, name)
            syncTrigger.requestImmediateSync()
        }
    }

    private val _viewerStartIndex = MutableStateFlow<Int?>(null)
    val viewerStartIndex: StateFlow<Int?> = _viewerStartIndex.asStateFlow()

    // Which of the album's own photos are currently selected. Empty = no selection mode.
    private val _selectedIds = MutableStateFlow<Set<Long>>(emptySet())
    val selectedIds: StateFlow<Set<Long>> = _selectedIds.asStateFlow()

    // The albums a selection can be shared to.
    val shareTargets: StateFlow<List<ShareTargetAlbum>> =
        observeShareTargets(albumRepository, groupRepository, albumId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    // Drives the photos screen's group-name tags.
    val isMultiGroup: StateFlow<Boolean> =
        groupRepository.observeGroups()
            .map { groups -> groups.size > 1 }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), false)

    /**
     * Messages sent while nothing collects are buffered. receiveAsFlow hands each message to a
     * single collector only once.
     */
    internal val _snackbarMessages = Channel<SnackbarMessage>(Channel.BUFFERED)
    val snackbarMessages: Flow<SnackbarMessage> = _snackbarMessages.receiveAsFlow()

    private val _isAddingPhotos = MutableStateFlow(false)
    val isAddingPhotos: StateFlow<Boolean> = _isAddingPhotos.asStateFlow()

    fun openViewer(index: Int) {
        _viewerStartIndex.value = index
        analytics.logMediaViewed()
    }

    fun closeViewer() {
        _viewerStartIndex.value = null
    }

    /** Toggles one of the album's own photos in/out of the in-progress selection. */
    fun toggleSelection(id: Long) {
        _selectedIds.update { current ->
            if (id in current) current - id else current + id
        }
    }

    /** Clears the selection, returning the top bar from selection mode to its normal state. */
    fun clearSelection() {
        _selectedIds.value = emptySet()
    }

    /** Selects every photo the album currently shows. */
    fun selectAll() {
        _selectedIds.value = (uiState.value as? AlbumDetailUiState.Content)?.items.orEmpty().map { it.id }.toSet()
    }

    /** Opens the viewer on [item], at its position in the album's current photos. */
    fun openItem(item: MediaUiModel) {
        val index = (uiState.value as? AlbumDetailUiState.Content)?.items.orEmpty().indexOfFirst { it.id == item.id }
        if (index >= 0) openViewer(index)
    }

    /** Removes the single photo [item] from this album. */
    fun deleteItem(item: MediaUiModel) {
        viewModelScope.launch {
            albumRepository.removeMediaFromAlbum(albumId, listOf(item.id))
            _snackbarMessages.send(SnackbarMessage.PhotosRemovedFromAlbum(1))
        }
    }

    /** Removes the selected photos from this album and clears the selection. */
    fun removeSelectedFromAlbum() {
        // The selection is snapshotted before the launch; it is cleared only after the removal
        // completes.
        val selected = _selectedIds.value.toList()
        if (selected.isEmpty()) return
        viewModelScope.launch {
            albumRepository.removeMediaFromAlbum(albumId, selected)
            _selectedIds.value = emptySet()
            _snackbarMessages.send(SnackbarMessage.PhotosRemovedFromAlbum(selected.size))
        }
    }

    /**
     * Shares the selected photos into [targetAlbumId] through [ShareMediaIntoAlbumUseCase],
     * then clears the selection and reports the result.
     */
    fun shareSelectedToAnotherAlbum(targetAlbumId: Long) {
        // The snapshot is taken here; the selection stays visible until the share result is in.
        val selected = _selectedIds.value.toList()
        if (selected.isEmpty()) return
        viewModelScope.launch {
            val result = shareMediaIntoAlbum(targetAlbumId, selected)
            analytics.logPhotosAddedToAlbum(result.addedToAlbum)
            _selectedIds.value = emptySet()
            _snackbarMessages.send(
                SnackbarMessage.SharedToAlbum(
                    addedToAlbum = result.addedToAlbum,
                    affectedMedia = result.affectedMedia,
                    peersTargeted = result.peersTargeted,
                    unsupportedCount = result.unsupported.size,
                ),
            )
        }
    }

    /**
     * Saves the selected photos to this device's gallery and clears the selection.
     * Photos stored here in full are saved at once; for thumbnail-only photos the
     * originals are requested and saved as they arrive. Emits one
     * [SnackbarMessage.DownloadStarted] when originals are pending, then one
     * [SnackbarMessage.DownloadFinished], or [SnackbarMessage.DownloadTimedOut] if they
     * don't all arrive within [DOWNLOAD_TIMEOUT_MS].
     */
    fun downloadSelected() {
        val selectedIds = _selectedIds.value
        if (selectedIds.isEmpty()) return
        // The selection is snapshotted and cleared before the coroutine starts, so the selection
        // mode ends at once and later toggles do not change this download.
        _selectedIds.value = emptySet()

        viewModelScope.launch {
            // This is empty when uiState has not yet produced Content.
            val albumName = (uiState.value as? AlbumDetailUiState.Content)?.albumName.orEmpty()
            // Items are read again from the repository rather than from uiState. Ids that have
            // left the album since they were selected are skipped.
            val items = albumRepository.observeAlbumWithMedia(albumId).first()?.media.orEmpty()
            val selected = items.filter { it.id in selectedIds }
            // When none of the selected ids remain, no message is sent at all.
            if (selected.isEmpty()) return@launch

            val now = Instant.now(clock)
            var savedNow = 0
            var failedNow = 0
            val awaitedIds = mutableSetOf<Long>()

            for (item in selected) {
                when (item.localAvailability) {
                    // Record the original request (or requeue an existing one) and wait for the fetch.
                    LocalAvailability.THUMBNAIL_ONLY -> {
                        val newRequest =
                            OriginalRequest(
                                mediaItemId = item.id,
                                createdAt = now,
                                updatedAt = now,
                            )
                        // A result of -1 means a request for this item already exists, so that
                        // request is requeued at now instead of a second one being added.
                        if (originalRequestDao.insertOrIgnore(newRequest) == -1L) {
                            originalRequestDao.requeue(item.id, now)
                        }
                        awaitedIds += item.id
                    }
                    LocalAvailability.FULL_LOCAL -> {
                        val result = mediaDownloader.downloadToPictures(item.contentUri, item.displayName)
                        if (result.isSuccess) savedNow++ else failedNow++
                    }
                }
            }

            // With no originals to wait for, no fetch is triggered and only DownloadFinished is
            // sent.
            if (awaitedIds.isEmpty()) {
                _snackbarMessages.send(
                    SnackbarMessage.DownloadFinished(
                        albumName = albumName,
                        totalSaved = savedNow,
                        totalFailed = failedNow,
                    ),
                )
                return@launch
            }

            originalFetchTrigger.requestFetch()
            _snackbarMessages.send(
                SnackbarMessage.DownloadStarted(
                    albumName = albumName,
                    savedNow = savedNow,
                    pendingCount = awaitedIds.size,
                ),
            )

            awaitOriginals(albumName, awaitedIds, savedNow, failedNow)
        }
    }

    /**
     * Saves each of [awaitedIds]' originals once it is stored here in full, then sends one
     * [SnackbarMessage.DownloadFinished] counting [savedNow] and [failedNow] too, or
     * [SnackbarMessage.DownloadTimedOut] after [DOWNLOAD_TIMEOUT_MS].
     */
    private suspend fun awaitOriginals(albumName: String, awaitedIds: Set<Long>, savedNow: Int, failedNow: Int) {
        // This is a copy, so awaitedIds keeps the count already reported in DownloadStarted
        // while pending shrinks.
        val pending = awaitedIds.toMutableSet()
        var arrivedTotal = 0
        // Starting from failedNow lets the final message count failures from both the
        // immediate saves and the later saves.
        var failedTotal = failedNow
        try {
            withTimeout(DOWNLOAD_TIMEOUT_MS) {
                // Saves each requested original once it is stored here in full,
                // until none is left pending.
                combine(albumRepository.observeAlbumWithMedia(albumId), originalRequestDao.observeAll(), ::combineAlbumAndRequests).first { (album, requests) ->
                    // A fetch that failed ends that photo's wait, counted as failed.
                    requests.filter { it.state == OriginalRequestState.FAILED && it.mediaItemId in pending }.forEach { pending -= it.mediaItemId; failedTotal++ }
                    for (item in album?.media.orEmpty()) {
                        // Each id leaves pending before it is saved, so a later emission of
                        // the album cannot save the same original twice.
                        if (item.id in pending && item.localAvailability == LocalAvailability.FULL_LOCAL) {
                            pending -= item.id
                            val result = mediaDownloader.downloadToPictures(item.contentUri, item.displayName)
                            if (result.isSuccess) arrivedTotal++ else failedTotal++
                        }
                    }
                    // The wait ends only once every awaited id is saved or has failed. An
                    // awaited item that is no longer in the album is never matched, so it
                    // keeps the wait running until the timeout.
                    pending.isEmpty()
                }
                _snackbarMessages.send(
                    SnackbarMessage.DownloadFinished(
                        albumName = albumName,
                        totalSaved = savedNow + arrivedTotal,
                        totalFailed = failedTotal,
                    ),
                )
            }
        } catch (e: TimeoutCancellationException) {
            // withTimeout throws this instead of cancelling the launched coroutine, so the
            // timeout message can still be sent. Originals saved before the timeout stay saved
            // but are not counted in any message.
            _snackbarMessages.send(SnackbarMessage.DownloadTimedOut(albumName))
        }
    }

    fun toggleDevicePickerSelection(id: Long) {
        _devicePickerSelectedIds.update { current ->
            if (id in current) current - id else current + id
        }
    }

    fun clearDevicePickerSelection() {
        _devicePickerSelectedIds.value = emptySet()
        // Also return the picker grid to the "All photos" view.
        _selectedDeviceAlbum.value = null
        _selectedDeviceAlbumMediaStoreIds.value = null
    }

    /**
     * Shares every photo currently in the chosen device album into this album. An album
     * larger than [WHOLE_ALBUM_CONFIRMATION_THRESHOLD] is parked in
     * [wholeAlbumConfirmation] to be confirmed first; an empty one only shows a message.
     */
    fun addWholeDeviceAlbum(bucketId: Long) {
        viewModelScope.launch {
            val mediaStoreIds = mediaLibrary.getAlbumMediaStoreIds(bucketId)
            when {
                mediaStoreIds.isEmpty() -> {
                    _snackbarMessages.send(SnackbarMessage.DeviceAlbumEmpty)
                }
                // E.g. 151 photos wait for confirmation, while 150 are shared at once.
                mediaStoreIds.size > WHOLE_ALBUM_CONFIRMATION_THRESHOLD -> {
                    _wholeAlbumConfirmation.value =
                        PendingWholeAlbum(bucketId = bucketId, photoCount = mediaStoreIds.size)
                }
                else -> shareDeviceAlbumMediaStoreIds(mediaStoreIds)
            }
        }
    }

    /**
     * Confirms the pending whole-album share. The album's id list is read again here
     * rather than kept in state.
     */
    fun confirmWholeDeviceAlbum() {
        // The pending share is cleared before the launch, so a repeated confirm returns here. The
        // id list is read again, so the number shared can differ from photoCount.
        val pending = _wholeAlbumConfirmation.value ?: return
        _wholeAlbumConfirmation.value = null
        viewModelScope.launch {
            shareDeviceAlbumMediaStoreIds(mediaLibrary.getAlbumMediaStoreIds(pending.bucketId))
        }
    }

    fun dismissWholeDeviceAlbumConfirmation() {
        _wholeAlbumConfirmation.value = null
    }

    /**
     * Resolves the MediaStore ids to media items and shares them into this album. Ids
     * that don't resolve are retried after a library refresh, then after a full rescan.
     */
    private suspend fun shareDeviceAlbumMediaStoreIds(mediaStoreIds: List<Long>) {
        // A second add while one is running is dropped without a message. The flag is cleared in
        // finally, so it resets even on the early return.
        if (_isAddingPhotos.value) return
        _isAddingPhotos.value = true
        try {
            // Results are keyed by MediaStore id, so duplicate ids collapse into one entry. Later
            // retries overwrite the entries for their keys.
            var resolved = mediaStoreIds.associateWith { mediaLibrary.resolveByMediaStoreId(it) }
            val missingIds = resolved.filterValues { it == null }.keys.toList()
            if (missingIds.isNotEmpty()) {
                try {
                    // A missing storage permission does not abort the add; the retry below still
                    // runs.
                    mediaLibrary.refresh()
                } catch (e: SecurityException) {
                }
                val retried = missingIds.associateWith { mediaLibrary.resolveByMediaStoreId(it) }
                resolved = resolved + retried

                val stillMissing = retried.filterValues { it == null }.keys
                if (stillMissing.isNotEmpty()) {
                    try {
                        mediaLibrary.forceFullRescan()
                    } catch (e: SecurityException) {
                    }
                    val fullScanRetried =
                        stillMissing.associateWith { mediaLibrary.resolveByMediaStoreId(it) }
                    resolved = resolved + fullScanRetried
                }
            }
            val resolvedItemIds = resolved.values.filterNotNull().map { it.id }
            // Counts ids still unresolved after both retries; it is passed to the message as
            // stillMissingCount.
            val failedToResolveCount = resolved.values.count { it == null }
            if (resolvedItemIds.isEmpty()) {
                _snackbarMessages.send(SnackbarMessage.CouldntAddPhotos)
                return
            }
            val result = shareMediaIntoAlbum(albumId, resolvedItemIds)
            analytics.logPhotosAddedToAlbum(result.addedToAlbum)
            _snackbarMessages.send(addedMessage(result, failedToResolveCount))
        } finally {
            _isAddingPhotos.value = false
        }
    }

    /** Reads the device's photo albums into [deviceAlbums]. */
    fun loadDeviceAlbums() {
        viewModelScope.launch {
            _deviceAlbums.value = mediaLibrary.getDeviceAlbums()
        }
    }

    /**
     * Picks the device album the picker grid is showing; null re-shows "All photos".
     * Also loads the album's MediaStore ids so [devicePhotos] can narrow to exactly
     * those photos.
     */
    fun selectDeviceAlbum(album: DeviceAlbum?) {
        // The chosen album shows at once, but the grid keeps its previous filter until the id list
        // below has loaded. A null album clears the filter.
        _selectedDeviceAlbum.value = album
        val request = ++deviceAlbumRequest
        viewModelScope.launch {
            _isDeviceAlbumLoading.value = true
            try {
                val mediaStoreIds = album?.let { mediaLibrary.getAlbumMediaStoreIds(it.bucketId).toSet() }
                // A load that finishes after another album was picked is dropped.
                if (request == deviceAlbumRequest) {
                    _selectedDeviceAlbumMediaStoreIds.value = mediaStoreIds
                }
            } finally {
                // Unless a newer selection is still loading.
                if (request == deviceAlbumRequest) {
                    _isDeviceAlbumLoading.value = false
                }
            }
        }
    }

    fun refreshDeviceLibrary() {
        viewModelScope.launch {
            // A missing storage permission is ignored here.
            try {
                mediaLibrary.refresh()
            } catch (e: SecurityException) {
            }
        }
    }

    /** Shares every device photo the user has selected into this album — see [ShareMediaIntoAlbumUseCase]. */
    fun addSelectedDevicePhotos() {
        val mediaItemIds = _devicePickerSelectedIds.value.toList()
        // The picker selection is cleared before the busy check, so a selection made while another
        // add is running is discarded.
        _devicePickerSelectedIds.value = emptySet()
        if (mediaItemIds.isEmpty() || _isAddingPhotos.value) return
        viewModelScope.launch {
            _isAddingPhotos.value = true
            try {
                val result = shareMediaIntoAlbum(albumId, mediaItemIds)
                analytics.logPhotosAddedToAlbum(result.addedToAlbum)
                _snackbarMessages.send(addedMessage(result))
            } finally {
                _isAddingPhotos.value = false
            }
        }
    }

    /** Imports the user-picked [pickedUris] and shares the resulting items into this album. */
    fun addPhotos(pickedUris: List<String>) {
        if (pickedUris.isEmpty() || _isAddingPhotos.value) return
        viewModelScope.launch {
            _isAddingPhotos.value = true
            try {
                // Uris whose import returns null are dropped. If none import, the user sees
                // CouldntAddPhotos.
                val mediaItemIds = pickedUris.mapNotNull { pickedMediaImporter.import(it) }
                if (mediaItemIds.isEmpty()) {
                    _snackbarMessages.send(SnackbarMessage.CouldntAddPhotos)
                    return@launch
                }
                val result = shareMediaIntoAlbum(albumId, mediaItemIds)
                analytics.logPhotosAddedToAlbum(result.addedToAlbum)
                _snackbarMessages.send(addedMessage(result))
            } finally {
                _isAddingPhotos.value = false
            }
        }
    }

    private fun addedMessage(
        result: ShareResult,
        stillMissingCount: Int = 0,
    ): SnackbarMessage =
        SnackbarMessage.PhotosAddedToAlbum(
            addedCount = result.addedToAlbum,
            alreadyInAlbum = result.addedToAlbum == 0 && result.unsupported.isEmpty(),
            unsupportedCount = result.unsupported.size,
            stillMissingCount = stillMissingCount,
        )

    /** Saves one photo to this device's gallery, requesting its original first when only a thumbnail is stored here. */
    fun downloadMedia(item: MediaUiModel) {
        viewModelScope.launch {
            val albumName = (uiState.value as? AlbumDetailUiState.Content)?.albumName.orEmpty()
            when (item.localAvailability) {
                LocalAvailability.FULL_LOCAL -> {
                    val saved = mediaDownloader.downloadToPictures(item.contentUri, item.displayName).isSuccess
                    _snackbarMessages.send(
                        SnackbarMessage.DownloadFinished(
                            albumName = albumName,
                            totalSaved = if (saved) 1 else 0,
                            totalFailed = if (saved) 0 else 1,
                        ),
                    )
                }
                LocalAvailability.THUMBNAIL_ONLY -> {
                    val now = Instant.now(clock)
                    val newRequest =
                        OriginalRequest(
                            mediaItemId = item.id,
                            createdAt = now,
                            updatedAt = now,
                        )
                    // Same insert-or-requeue rule as in downloadSelected, for a single item.
                    if (originalRequestDao.insertOrIgnore(newRequest) == -1L) {
                        originalRequestDao.requeue(item.id, now)
                    }
                    originalFetchTrigger.requestFetch()
                    _snackbarMessages.send(
                        SnackbarMessage.DownloadStarted(
                            albumName = albumName,
                            savedNow = 0,
                            pendingCount = 1,
                        ),
                    )
                    awaitOriginals(albumName, setOf(item.id), savedNow = 0, failedNow = 0)
                }
            }
        }
    }

    private companion object {
        /** How long a download waits for requested originals to arrive. */
        const val DOWNLOAD_TIMEOUT_MS: Long = 10 * 60_000L

        const val STOP_TIMEOUT_MS = 5_000L

        /** A whole-album share larger than this many photos is confirmed first (see [PendingWholeAlbum]). */
        const val WHOLE_ALBUM_CONFIRMATION_THRESHOLD = 150
    }
}
