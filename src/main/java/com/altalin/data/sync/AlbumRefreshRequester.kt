package com.altalin.data.sync

import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.repository.AlbumRepository
import com.altalin.domain.transfer.MediaPuller
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.first

/**
 * Asks peers for a pull refresh of every locally-known album that has a
 * syncKey, and reports how many of those requests failed in a
 * [RefreshSummary].
 */
class AlbumRefreshRequester @Inject constructor(
    private val albumRepository: AlbumRepository,
    private val mediaPuller: MediaPuller,
) {
    /**
     * Request a pull for every locally-known album that has a syncKey.
     * Returns early without a request when there is nothing to request.
     */
    suspend fun requestAllAlbums(
        logWarn: (String, Throwable?) -> Unit = { msg, t ->
            DiagnosticsLog.w(TAG, msg, t)
        },
    ): RefreshSummary {
        // CancellationException is rethrown ahead of the generic catch, so cancelling the caller
        // is not logged and reported as a load failure.
        val albums = try {
            // first() takes only the current album list, so the call completes instead of
            // following later updates.
            albumRepository.observeAlbums().first()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logWarn("Failed to load local albums for refresh", e)
            return RefreshSummary(albumsAsked = 0, albumsFailed = 0)
        }
        // Albums without a syncKey are not counted in requested: 5 albums with 3 keys give
        // requested = 3.
        val syncKeys = albums.mapNotNull { it.syncKey }
        if (syncKeys.isEmpty()) return RefreshSummary(albumsAsked = 0, albumsFailed = 0)

        val summaries = try {
            mediaPuller.requestAlbums(syncKeys)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure of the whole batch counts every album as failed.
            logWarn("Pull request batch failed for ${syncKeys.size} album(s)", e)
            return RefreshSummary(albumsAsked = syncKeys.size, albumsFailed = syncKeys.size)
        }

        // A summary with no peers reached also counts as failed. Keys [a, b, c] with summaries {a:
        // 2 peers, b: 0 peers} give failed = 2.
        var failed = 0
        for (syncKey in syncKeys) {
            val summary = summaries[syncKey]
            // A missing summary also counts as a failure.
            if (summary == null || summary.peersReached == 0) {
                failed += 1
                logWarn("Pull request failed for album syncKey=$syncKey", null)
            }
        }
        return RefreshSummary(albumsAsked = syncKeys.size, albumsFailed = failed)
    }

    private companion object {
        const val TAG = "AltaLinSync"
    }
}
