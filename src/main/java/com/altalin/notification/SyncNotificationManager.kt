/*
 * Turns per-item media arrivals into one debounced summary notification with a fixed id. Each
 * arrival is recorded in a NotificationBatch and restarts a 3-second timer. When a timer runs out,
 * the batch snapshot becomes a pluralised message that names the sender and deep-links the album
 * only if every item shared them. clearForForeground cancels the pending timer, empties the batch
 * and removes the posted notification.
 */
package com.altalin.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.altalin.MainActivity
import com.altalin.R
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.transfer.SyncNotifier
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Singleton
class SyncNotificationManager @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val peerDao: PeerDao
) : SyncNotifier {

    private val batch = NotificationBatch()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds the one pending post; swapping in a new job and cancelling the old one makes the timer
     * restart on each arrival.
     */
    private val debounceJob = AtomicReference<Job?>(null)

    init {
        createNotificationChannel()
    }

    override fun onNewMediaReceived(albumId: Long?, senderPeerId: Long) {
        // Recording before launching the timer ensures the snapshot taken by that timer includes
        // this item.
        batch.record(albumId, senderPeerId)

        // getAndSet swaps atomically, so each arrival cancels exactly the job it displaced and
        // only the last job set survives to post; items at 0 s, 1 s and 2 s give one notification
        // at about 5 s.
        val previous = debounceJob.getAndSet(
            scope.launch {
                delay(DEBOUNCE_MS)
                postSummaryNotification()
            }
        )
        previous?.cancel()
    }

    fun clearForForeground() {
        // Cancelling before the reset keeps a pending timer from posting after the batch is
        // emptied.
        debounceJob.getAndSet(null)?.cancel()
        batch.reset()
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    private suspend fun postSummaryNotification() {
        // Nothing here resets the batch after posting, so count covers everything since the last
        // clearForForeground.
        val snapshot = batch.snapshot()
        val count = snapshot.count
        // Catches an empty batch, such as one reset after this job finished its delay.
        if (count <= 0) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }

        val targetAlbumId = snapshot.albumId
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (targetAlbumId != null) {
                putExtra("com.altalin.extra.ALBUM_ID", targetAlbumId)
            }
        }
        // The fixed request code with FLAG_UPDATE_CURRENT means each post replaces the extras of
        // the same PendingIntent, so a tap opens the latest album target.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // A mixed sender (null) or a peer that isn't found falls back to the nameless plural.
        val senderName = snapshot.senderPeerId?.let { peerDao.getById(it)?.displayName }
        val text = if (senderName != null) {
            // count appears twice: first to choose the plural form, then as the format argument.
            context.resources.getQuantityString(
                R.plurals.sync_notification_new_photos_from_sender,
                count,
                count,
                senderName
            )
        } else {
            context.resources.getQuantityString(R.plurals.sync_notification_new_photos, count, count)
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.sync_notification_title))
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Reusing the same id makes each summary replace the previous one instead of stacking.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.sync_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating a channel that already exists has no effect, so creating it on every
        // construction causes no harm.
        context.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "altalin_sync_updates"
        private const val NOTIFICATION_ID = 44
        private const val DEBOUNCE_MS = 3_000L
    }
}
