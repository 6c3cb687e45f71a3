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
import com.altalin.pairing.FamilyJoinNotifier
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Sends one system notification per newly joined family member.
 *
 * Unlike [SyncNotificationManager], there is no batching or debouncing: each join
 * gets its own notification with its own id.
 */
@Singleton
class FamilyJoinNotificationManager @Inject constructor(
    @param:ApplicationContext private val context: Context
) : FamilyJoinNotifier {

    /**
     * Each join takes the next id from 47 upward, so joins never replace each other. Ids start
     * just above the fixed ids 42-46 (services, sync summary, sync and relay-wake workers).
     */
    private val nextId = AtomicInteger(NOTIFICATION_ID_BASE)

    init {
        createNotificationChannel()
    }

    override fun onMemberJoined(displayName: String) {
        // On Android 13 and later, a join without POST_NOTIFICATIONS is dropped and is not kept
        // for later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("com.altalin.extra.OPEN_FAMILY", true)
        }
        // Intent matching ignores extras, so the notification id serves as the request code to
        // give each join its own PendingIntent, apart from other notifications' ones.
        val notificationId = nextId.getAndIncrement()
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.family_join_notification_title))
            .setContentText(context.getString(R.string.family_join_notification_text, displayName))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    /**
     * Runs from init so the channel exists before the first notify. Creating an existing channel
     * id again does not add a second channel.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.family_join_notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )
        context.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(channel)
    }

    private companion object {
        const val CHANNEL_ID = "altalin_family_updates"
        const val NOTIFICATION_ID_BASE = 47
    }
}
