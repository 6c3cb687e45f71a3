package com.altalin.ui.media

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.altalin.analytics.Analytics
import com.altalin.data.local.dao.OriginalRequestDao
import com.altalin.data.media.DeviceAlbum
import com.altalin.data.media.MediaDownloader
import com.altalin.data.media.MediaLibrary
import com.altalin.data.media.PickedMediaImporter
import com.altalin.data.sync.TransferFailureReporter
import com.altalin.domain.media.MediaScanTrigger
import com.altalin.domain.model.ShareResult
import com.altalin.domain.repository.AlbumRepository
import com.altalin.domain.repository.GroupRepository
import com.altalin.domain.repository.PeerRepository
import com.altalin.domain.sync.OriginalFetchTrigger
import com.altalin.domain.usecase.ShareMediaIntoAlbumUseCase
import com.altalin.ui.albums.AlbumUi
import com.altalin.ui.albums.observeAlbumsWithCover
import com.altalin.ui.common.SnackbarMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Clock
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class MediaGalleryViewModel @Inject constructor(
    private val mediaLibrary: MediaLibrary,
    internal val pickedMediaImporter: PickedMediaImporter,
    private val albumRepository: AlbumRepository,
    private val peerRepository: PeerRepository,
    private val groupRepository: GroupRepository,
    private val shareMediaIntoAlbum: ShareMediaIntoAlbumUseCase,
    private val scanTrigger: MediaScanTrigger,
    internal val mediaDownloader: MediaDownloader,
    internal val originalRequestDao: OriginalRequestDao,
    internal val originalFetchTrigger: OriginalFetchTrigger,
    private val failureReporter: TransferFailureReporter,
    internal val clock: Clock,
    private val analytics: Analytics,
) : ViewModel() {

    /** The shared media library as UI state. */
    val uiState: StateFlow<MediaUiState> = MediaStateFlow(mediaLibrary.observeSharedMedia())
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), MediaUiState.Loading)

    /** The device album whose photos the picker browses, or null for all photos. */
    private val _selectedDeviceAlbum = MutableStateFlow<DeviceAlbum?>(null)
    val selectedDeviceAlbum: StateFlow<DeviceAlbum?> = _selectedDeviceAlbum.asStateFlow()

    /**
     * MediaStore ids of the selected device album. Used to show only that album's
     * photos. Null means show ALL device photos.
     */
    private val _selectedDeviceAlbumMediaStoreIds = MutableStateFlow<Set<Long>?>(null)

    private val _isDeviceAlbumLoading = MutableStateFlow(false)

    /** Counts album selections so that only the latest lookup applies its result. */
    private var deviceAlbumRequest = 0

    val isDeviceAlbumLoading: StateFlow<Boolean> = _isDeviceAlbumLoading.asStateFlow()

    /**
     * WhileSubscribed keeps the upstream alive for 5 s after the last collector leaves, so a short
     * gap such as a configuration change doesn't restart the query.
     */
    val devicePhotos: StateFlow<List<MediaUiModel>> = combine(
        mediaLibrary.observeMedia(),
        _selectedDeviceAlbumMediaStoreIds,
    ) { items, albumMediaStoreIds ->
        val filtered = if (albumMediaStoreIds != null) {
            // An empty set shows no photos, unlike null, which shows every device photo.
            items.filter { it.mediaStoreId in albumMediaStoreIds }
        } else {
            items
        }
        DevicePhotosMapper().mapDevicePhotos(filtered, null)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /** Albums suggested in the picker, at most [RECOMMENDED_ALBUM_LIMIT]. */
    val recommendedAlbums: StateFlow<List<AlbumUi>> = observeAlbumsWithCover(
        albumRepository, peerRepository, groupRepository,
    ).map { it.take(RECOMMENDED_ALBUM_LIMIT) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /** Albums offered as share targets. */
    val albums: StateFlow<List<AlbumOption>> = combine(
        albumRepository.observeAlbums(),
        groupRepository.observeGroups(),
    ) { albums, groups ->
        AlbumOptionsMapper().mapAlbums(albums.sortedByDescending { it.createdAt }, groups)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /** Media item ids staged for sharing. */
    internal val _selectedIds = MutableStateFlow<Set<Long>>(emptySet())
    val selectedIds: StateFlow<Set<Long>> = _selectedIds.asStateFlow()

    /** Device albums listed in the picker, loaded by [loadDeviceAlbums]. */
    private val _deviceAlbums = MutableStateFlow<List<DeviceAlbum>>(emptyList())
    val deviceAlbums: StateFlow<List<DeviceAlbum>> = _deviceAlbums.asStateFlow()

    /**
     * Photos picked in the device picker (staged for adding), separate from the
     * sharing flow's [selectedIds].
     */
    private val _devicePickerSelectedIds = MutableStateFlow<Set<Long>>(emptySet())
    val devicePickerSelectedIds: StateFlow<Set<Long>> = _devicePickerSelectedIds.asStateFlow()

    /** The photo currently under the full-screen viewer, or null. */
    private val _viewingId = MutableStateFlow<Long?>(null)
    val viewingId: StateFlow<Long?> = _viewingId.asStateFlow()

    // One buffer slot so tryEmit doesn't drop a message while a collector is busy.
    internal val _messages = MutableSharedFlow<SnackbarMessage>(extraBufferCapacity = 1)
    val messages = _messages.asSharedFlow()

    /** True while a share is in flight; guards against submitting the same batch twice. */
    private val _isSharing = MutableStateFlow(false)
    val isSharing: StateFlow<Boolean> = _isSharing.asStateFlow()

    /**
     * A channel holds each message until one collector takes it, and send suspends once the buffer
     * is full.
     */
    internal val _snackbarMessages = Channel<SnackbarMessage>(Channel.BUFFERED)
    val snackbarMessages = _snackbarMessages.receiveAsFlow()

    private val _syncDetailsSheet = MutableStateFlow<SyncDetailsUi?>(null)
    val syncDetailsSheet: StateFlow<SyncDetailsUi?> = _syncDetailsSheet.asStateFlow()

    private val _wholeAlbumConfirmation = MutableStateFlow<PendingWholeAlbum?>(null)
    val wholeAlbumConfirmation: StateFlow<PendingWholeAlbum?> = _wholeAlbumConfirmation.asStateFlow()

    /** Fired when the album picker should open, once the whole-album path has staged its ids. */
    private val _openAlbumPicker = Channel<Unit>(Channel.BUFFERED)
    val openAlbumPickerEvents = _openAlbumPicker.receiveAsFlow()

    fun onPermissionGranted() {
        scanTrigger.requestScan()
    }

    fun showSyncDetails(mediaItemId: Long) {
        viewModelScope.launch {
            val details = failureReporter.detailsFor(mediaItemId)
            _syncDetailsSheet.value = SyncDetailsUi(mediaItemId, details)
        }
    }

    fun dismissSyncDetails() {
        _syncDetailsSheet.value = null
    }

    /** Retries the failed transfers of the photo shown in the sheet, then closes the sheet. */
    fun retryFailedTransfers() {
        // Read before launching, so this is a no-op once the sheet is closed.
        val mediaItemId = _syncDetailsSheet.value?.mediaItemId ?: return
        viewModelScope.launch {
            failureReporter.retry(mediaItemId)
            // The sheet closes only after the retry returns; if it throws, the sheet stays open
            // and no message is sent.
            _syncDetailsSheet.value = null
            _snackbarMessages.send(SnackbarMessage.Retrying)
        }
    }

    fun downloadMedia(item: MediaUiModel) {
        viewModelScope.launch {
            DownloadMediaAction(item, this@MediaGalleryViewModel).run()
        }
    }

    fun openViewer(id: Long) {
        // Logged on every open, including reopening the same photo.
        _viewingId.value = id
        analytics.logMediaViewed()
    }
    fun closeViewer() { _viewingId.value = null }

    fun toggleSelection(id: Long) =
        _selectedIds.update { if (id in it) it - id else it + id }

    fun clearSelection() {
        _selectedIds.value = emptySet()
    }

    fun toggleDevicePickerSelection(id: Long) =
        _devicePickerSelectedIds.update { if (id in it) it - id else it + id }

    fun clearDevicePickerSelection() {
        _devicePickerSelectedIds.value = emptySet()
        // Clearing the picker also resets the album filter to all photos.
        _selectedDeviceAlbum.value = null
        _selectedDeviceAlbumMediaStoreIds.value = null
    }

    /** Stage the picked photos for the sharing flow and clear the picker selection. */
    fun confirmDevicePickerSelection() {
        // Replaces the sharing selection rather than adding to it.
        _selectedIds.value = _devicePickerSelectedIds.value
        _devicePickerSelectedIds.value = emptySet()
        _selectedDeviceAlbum.value = null
        _selectedDeviceAlbumMediaStoreIds.value = null
    }

    /** Registers media picked through the system photo picker. */
    fun addPickedPhotos(pickedUris: List<String>) {
        viewModelScope.launch { AddPickedPhotosWork(pickedUris, this@MediaGalleryViewModel).run() }
    }

    /** Loads the device's MediaStore buckets for the picker's Library screen. */
    fun loadDeviceAlbums() {
        viewModelScope.launch { _deviceAlbums.value = mediaLibrary.getDeviceAlbums() }
    }

    /** Select a device album to show only its photos in the browse grid,
     *  or null to show all photos (initial/reset state). */
    fun selectDeviceAlbum(album: DeviceAlbum?) {
        // The album is set at once, but the grid keeps its previous filter until the ids below
        // arrive.
        _selectedDeviceAlbum.value = album
        val request = ++deviceAlbumRequest
        viewModelScope.launch {
            try {
                _isDeviceAlbumLoading.value = true
                val ids = if (album != null) {
                    mediaLibrary.getAlbumMediaStoreIds(album.bucketId).toSet()
                } else {
                    null
                }
                if (request == deviceAlbumRequest) {
                    _selectedDeviceAlbumMediaStoreIds.value = ids
                }
            } finally {
                // Reset even when the lookup throws, unless a newer selection is still loading.
                if (request == deviceAlbumRequest) {
                    _isDeviceAlbumLoading.value = false
                }
            }
        }
    }

    /** Whole-device-album path: resolves an album's ids to local photos, stages
     *  them into [_selectedIds], and opens the album picker so the user picks the
     *  destination. A large album (> threshold) first raises a confirmation. */
    fun addWholeDeviceAlbum(bucketId: Long) {
        viewModelScope.launch {
            val ids = mediaLibrary.getAlbumMediaStoreIds(bucketId)
            when {
                // An empty album only shows a message; nothing is staged and the picker does not
                // open.
                ids.isEmpty() -> _messages.tryEmit(SnackbarMessage.DeviceAlbumEmpty)
                // Only counts above the threshold ask first: 150 photos are staged directly, 151
                // raise the confirmation.
                ids.size > WHOLE_ALBUM_CONFIRMATION_THRESHOLD -> _wholeAlbumConfirmation.value =
                    PendingWholeAlbum(bucketId = bucketId, photoCount = ids.size)
                else -> resolveAndStage(ids)
            }
        }
    }

    fun confirmWholeDeviceAlbum() {
        val pending = _wholeAlbumConfirmation.value ?: return
        // The prompt is cleared before the ids are fetched again, so changes to the album since
        // the prompt are picked up. The threshold is not re-checked.
        _wholeAlbumConfirmation.value = null
        viewModelScope.launch { resolveAndStage(mediaLibrary.getAlbumMediaStoreIds(pending.bucketId)) }
    }

    fun dismissWholeDeviceAlbumConfirmation() {
        _wholeAlbumConfirmation.value = null
    }

    /**
     * Resolves MediaStore ids to media items, retrying ids the index doesn't have
     * after a refresh and then after a full rescan. Stages the resolved ids into
     * [_selectedIds], signals the album picker to open, and reports how many ids
     * still couldn't be resolved.
     */
    private suspend fun resolveAndStage(mediaStoreIds: List<Long>) {
        // Resolution runs in up to three passes: the current index, then after a refresh, then
        // after a full rescan. Each later pass re-resolves only ids the previous pass left null,
        // and map `+` overwrites those entries.
        var resolved = mediaStoreIds.associateWith { mediaLibrary.resolveByMediaStoreId(it) }
        val unresolved = resolved.filterValues { it == null }.keys.toList()
        if (unresolved.isNotEmpty()) {
            try {
                mediaLibrary.refresh()
            } catch (_: SecurityException) {
                // Without media permission the refresh can't run; stage what the
                // index already holds.
            }
            // With 10 ids where 3 fail at first and the refresh recovers 2, only 1 id goes on to
            // the full rescan.
            resolved = resolved + unresolved.associateWith { mediaLibrary.resolveByMediaStoreId(it) }
            val stillUnresolved = resolved.filterValues { it == null }.keys
            if (stillUnresolved.isNotEmpty()) {
                try {
                    mediaLibrary.forceFullRescan()
                } catch (_: SecurityException) {
                    // Same as above — nothing to add without the permission.
                }
                resolved = resolved + stillUnresolved.associateWith {
                    mediaLibrary.resolveByMediaStoreId(it)
                }
            }
        }
        val resolvedIds = resolved.filterValues { it != null }.keys
        // This count is what the snackbar reports. If 1 of 10 ids stays null, 9 photos are staged
        // and the message says 1.
        val missing = resolved.count { it.value == null }
        // Stages media item ids, not MediaStore ids. This replaces any earlier selection rather
        // than merging into it.
        _selectedIds.value = resolvedIds.mapNotNull { resolved[it]?.id }.toSet()
        // The picker opens even when no id resolved, leaving an empty selection.
        _openAlbumPicker.trySend(Unit)
        if (missing > 0) {
            _messages.tryEmit(SnackbarMessage.CouldntAddSomePhotos(missing))
        }
    }

    /** Shares the selected photos into the chosen album and clears the selection. */
    fun shareToAlbum(albumId: Long) {
        // The batch is copied here, so toggles made while the share runs don't change what is
        // sent.
        val ids = _selectedIds.value.toList()
        if (ids.isEmpty() || _isSharing.value) return
        viewModelScope.launch {
            _isSharing.value = true
            try {
                val result = shareMediaIntoAlbum(albumId, ids)
                analytics.logPhotosAddedToAlbum(result.addedToAlbum)
                // The selection is cleared only after the share returns; if it throws, the
                // selection is kept for another attempt.
                _selectedIds.value = emptySet()
                _messages.tryEmit(shareMessage(result))
            } finally {
                // Runs even when the share throws, so the button never stays disabled.
                _isSharing.value = false
            }
        }
    }

    /** Creates an album by typing a name, then shares the selection into it. */
    fun shareToNewAlbum(albumName: String) {
        // Whitespace-only names trim to empty and are rejected.
        val name = albumName.trim()
        val ids = _selectedIds.value.toList()
        // Returns silently when there is no name, no selection, or a share already in flight.
        if (name.isEmpty() || ids.isEmpty() || _isSharing.value) return
        viewModelScope.launch {
            _isSharing.value = true
            try {
                val albumId = albumRepository.createAlbum(name)
                analytics.logAlbumCreated()
                val result = shareMediaIntoAlbum(albumId, ids)
                analytics.logPhotosAddedToAlbum(result.addedToAlbum)
                _selectedIds.value = emptySet()
                _messages.tryEmit(shareMessage(result))
            } finally {
                _isSharing.value = false
            }
        }
    }

    /** Maps a [ShareResult] to the snackbar message. */
    private fun shareMessage(result: ShareResult): SnackbarMessage = SnackbarMessage.SharedToAlbum(
        result.addedToAlbum,
        result.affectedMedia,
        result.peersTargeted,
        result.unsupported.size,
    )

    private companion object {
        const val RECOMMENDED_ALBUM_LIMIT = 3

        const val STOP_TIMEOUT_MS = 5_000L

        /** Albums with more photos than this ask for confirmation before staging. */
        const val WHOLE_ALBUM_CONFIRMATION_THRESHOLD = 150
    }
}
