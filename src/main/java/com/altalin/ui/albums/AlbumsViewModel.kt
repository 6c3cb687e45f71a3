package com.altalin.ui.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.altalin.analytics.Analytics
import com.altalin.data.local.dao.OriginalRequestDao
import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.OriginalRequest
import com.altalin.data.local.entity.OriginalRequestState
import com.altalin.data.media.MediaDownloader
import com.altalin.domain.repository.AlbumRepository
import com.altalin.domain.repository.GroupRepository
import com.altalin.domain.repository.PeerRepository
import com.altalin.domain.sync.OriginalFetchTrigger
import com.altalin.domain.usecase.ShareMediaIntoAlbumUseCase
import com.altalin.ui.common.SnackbarMessage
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
class AlbumsViewModel
    @Inject
    constructor(
        private val albumRepository: AlbumRepository,
        peerRepository: PeerRepository,
        private val groupRepository: GroupRepository,
        private val shareMediaIntoAlbum: ShareMediaIntoAlbumUseCase,
        private val mediaDownloader: MediaDownloader,
        private val originalRequestDao: OriginalRequestDao,
        private val originalFetchTrigger: OriginalFetchTrigger,
        private val clock: Clock,
        private val analytics: Analytics,
    ) : ViewModel() {
        // WhileSubscribed keeps the upstream alive for STOP_TIMEOUT_MS after the last subscriber
        // leaves, so a brief gap in collection does not restart it.
        val albums: StateFlow<List<AlbumUi>> =
            observeAlbumsWithCover(albumRepository, peerRepository, groupRepository)
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

        // True when the user has more than one group.
        val isMultiGroup: StateFlow<Boolean> =
            groupRepository
                .observeGroups()
                .map { it.size > 1 }
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), false)

        // Group tabs built from [albums] and the user's groups.
        val groupTabs: StateFlow<List<GroupTab>> =
            combine(albums, groupRepository.observeGroups()) { list, groups ->
                buildGroupTabs(list, groups)
            }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

        // With a BUFFERED channel, messages sent while nothing collects are kept until collected.
        // receiveAsFlow hands each message to only one collector.
        private val _snackbarMessages = Channel<SnackbarMessage>(Channel.BUFFERED)
        val snackbarMessages: Flow<SnackbarMessage> = _snackbarMessages.receiveAsFlow()

        private val _albumCreated = Channel<Long>(Channel.BUFFERED)

        /** Emits the id of each newly created album. */
        val albumCreated: Flow<Long> = _albumCreated.receiveAsFlow()

        /**
         * The IDs of albums whose download is currently in progress. An id is added when its download starts and
         * removed in the download's `finally`, so a second download of the same album is ignored meanwhile.
         */
        private val _downloadingAlbumIds = MutableStateFlow<Set<Long>>(emptySet())
        val downloadingAlbumIds: StateFlow<Set<Long>> = _downloadingAlbumIds.asStateFlow()

        fun createAlbum(
            name: String,
            groupId: Long? = null,
        ) {
            val trimmed = name.trim()
            // A blank or whitespace-only name creates nothing and logs nothing.
            if (trimmed.isEmpty()) return
            // Logged before the repository call, so it is recorded even if creation later fails.
            analytics.logAlbumCreated()
            viewModelScope.launch {
                val albumId = albumRepository.createAlbum(trimmed, groupId)
                _albumCreated.send(albumId)
            }
        }

        /** The groups album [albumId] can be shared to. */
        fun shareTargetGroupsFor(albumId: Long): Flow<List<ShareTargetGroup>> =
            observeShareTargetGroups(albumRepository, groupRepository, albumId)

        /**
         * Shares an existing album into group [targetGroupId]: creates a new album there with the same name and shares
         * the source album's media into it (reusing [ShareMediaIntoAlbumUseCase]). If the source album is missing or
         * empty, nothing is created.
         */
        fun shareAlbumToAnotherGroup(
            sourceAlbumId: Long,
            targetGroupId: Long,
        ) {
            viewModelScope.launch {
                // Takes the album's current value once and does not keep observing. A null result,
                // meaning no such album, ends the call.
                val source = albumRepository.observeAlbumWithMedia(sourceAlbumId).first() ?: return@launch
                // Returning here means no empty album is created in the target group.
                if (source.media.isEmpty()) return@launch
                val newAlbumId = albumRepository.createAlbum(source.album.name, targetGroupId)
                val result = shareMediaIntoAlbum(newAlbumId, source.media.map { it.id })
                analytics.logPhotosAddedToAlbum(result.addedToAlbum)
                _snackbarMessages.send(
                    SnackbarMessage.SharedToAlbum(
                        result.addedToAlbum,
                        result.affectedMedia,
                        result.peersTargeted,
                        result.unsupported.size,
                    ),
                )
            }
        }

        fun leaveAlbum(albumId: Long) {
            viewModelScope.launch {
                albumRepository.leaveAlbum(albumId)
            }
        }

        /**
         * Downloads album [albumId] to Pictures: saves the photos already on the device now, and for the thumbnail-only
         * ones enqueues their originals to be fetched in the background, saving each to Pictures as it arrives. One
         * snackbar says the download started (what's saved now, how many more are coming) and one says it finished
         * (or timed out).
         *
         * Guarded per album by [downloadingAlbumIds]: a call for an album already being downloaded is a no-op.
         */
        fun downloadAlbum(
            albumId: Long,
            albumName: String,
        ) {
            // The guard is read before launching and the id is added inside the coroutine.
            // viewModelScope runs on Dispatchers.Main.immediate, so a call from the main thread
            // adds the id before this call returns.
            if (albumId in _downloadingAlbumIds.value) return
            viewModelScope.launch {
                _downloadingAlbumIds.update { it + albumId }
                try {
                    // Snapshot of the album's media at the start; photos added later are not downloaded.
                    val media = albumRepository.observeAlbumWithMedia(albumId).first()?.media.orEmpty()
                    if (media.isEmpty()) {
                        _snackbarMessages.send(SnackbarMessage.AlbumHasNoPhotosYet)
                        return@launch
                    }
                    var savedNow = 0
                    var saveFailed = 0
                    val toFetch = mutableSetOf<Long>() // mediaItemIds whose original is being fetched
                    // One timestamp is shared by every request row created or requeued in this
                    // pass.
                    val now = Instant.now(clock)
                    for (item in media) {
                        when (item.localAvailability) {
                            LocalAvailability.FULL_LOCAL -> {
                                val result = mediaDownloader.downloadToPictures(item.contentUri, item.displayName)
                                if (result.isSuccess) savedNow++ else saveFailed++
                            }
                            LocalAvailability.THUMBNAIL_ONLY -> {
                                // Enqueue an OriginalRequest to fetch the original.
                                val row =
                                    OriginalRequest(
                                        mediaItemId = item.id,
                                        createdAt = now,
                                        updatedAt = now,
                                    )
                                // insertOrIgnore returns -1 when the row already exists; requeue it so it is fetched
                                // again.
                                if (originalRequestDao.insertOrIgnore(row) == -1L) {
                                    originalRequestDao.requeue(item.id, now)
                                }
                                // A set, so a media id listed twice is counted once in the pending
                                // total.
                                toFetch.add(item.id)
                            }
                        }
                    }
                    // Everything was already local, so no fetch is triggered and the finish
                    // message is sent at once.
                    if (toFetch.isEmpty()) {
                        _snackbarMessages.send(finishMessage(albumName, savedNow, saveFailed))
                        return@launch
                    }
                    // Start fetching the enqueued originals.
                    originalFetchTrigger.requestFetch()
                    // Sent only after the rows are enqueued and the fetch is requested.
                    _snackbarMessages.send(startMessage(albumName, savedNow, toFetch.size))
                    // Wait until every pending photo has either arrived (and been saved) or failed, bounded by
                    // DOWNLOAD_TIMEOUT_MS. `remaining` holds requests still in flight.
                    var totalSaved = savedNow
                    var totalFailed = saveFailed
                    // A separate copy, so `toFetch` keeps its full size.
                    val remaining = toFetch.toMutableSet()
                    // Only a timeout is caught here. Other cancellation, such as the ViewModel
                    // being cleared, propagates, and no finish or timeout snackbar is sent then.
                    try {
                        // combine() re-emits whenever the album's media or the OriginalRequest rows change.
                        withTimeout(DOWNLOAD_TIMEOUT_MS) {
                            combine(
                                albumRepository.observeAlbumWithMedia(albumId),
                                originalRequestDao.observeAll(),
                            ) { awm, requests -> awm to requests }
                                .first { (awm, requests) ->
                                    val mediaNow = awm?.media?.associateBy { it.id }.orEmpty()
                                    // Failed requests have ended: count them as failed and drop them from `remaining`.
                                    val newlyFailed =
                                        requests.filter {
                                            // Only ids still in `remaining` match. A FAILED row
                                            // that shows up again in later emissions is not
                                            // counted twice, and rows for other albums are
                                            // ignored.
                                            it.state == OriginalRequestState.FAILED && it.mediaItemId in remaining
                                        }
                                    // Failures are handled before arrivals. An item whose request
                                    // is FAILED is counted as failed even if its media is
                                    // FULL_LOCAL in the same emission.
                                    newlyFailed.forEach {
                                        remaining.remove(it.mediaItemId)
                                        totalFailed++
                                    }
                                    // A pending photo that now has its original: save it to Pictures and end it.
                                    // A failed write counts as failed, not saved.
                                    val arrived =
                                        remaining.mapNotNull { id ->
                                            mediaNow[id]?.takeIf {
                                                // An id missing from the album's current media never
                                                // matches, so it stays in `remaining` until the
                                                // timeout.
                                                it.localAvailability == LocalAvailability.FULL_LOCAL
                                            }
                                        }
                                    for (item in arrived) {
                                        val dl = mediaDownloader.downloadToPictures(item.contentUri, item.displayName)
                                        if (dl.isSuccess) totalSaved++ else totalFailed++
                                        remaining.remove(item.id)
                                    }
                                    // Returning true completes first(), which stops collecting
                                    // both source flows.
                                    val done = remaining.isEmpty()
                                    if (done) {
                                        _snackbarMessages.send(finishMessage(albumName, totalSaved, totalFailed))
                                    }
                                    done
                                }
                        }
                    } catch (e: TimeoutCancellationException) {
                        _snackbarMessages.send(SnackbarMessage.DownloadTimedOut(albumName))
                    }
                } finally {
                    // Runs on every exit: the empty-album and all-local early returns, the
                    // timeout, completion and cancellation. The album can then be downloaded
                    // again.
                    _downloadingAlbumIds.update { it - albumId }
                }
            }
        }

        private fun startMessage(
            albumName: String,
            savedNow: Int,
            pendingCount: Int,
        ): SnackbarMessage = SnackbarMessage.DownloadStarted(albumName, savedNow, pendingCount)

        private fun finishMessage(
            albumName: String,
            totalSaved: Int,
            totalFailed: Int,
        ): SnackbarMessage = SnackbarMessage.DownloadFinished(albumName, totalSaved, totalFailed)

        private companion object {
            const val STOP_TIMEOUT_MS = 5_000L

            // Upper bound on waiting for the pending originals to arrive or fail.
            const val DOWNLOAD_TIMEOUT_MS = 10 * 60 * 1000L
        }
    }
