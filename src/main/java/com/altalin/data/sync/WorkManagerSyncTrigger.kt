/*
 * Implements SyncTrigger by passing the application Context to SyncScheduler for sync requests,
 * and reports manual-sync progress by mapping WorkManager's info list for one unique work name to
 * a Boolean flow. The flow emits on every change to that list.
 */
package com.altalin.data.sync

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.altalin.domain.sync.SyncTrigger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class WorkManagerSyncTrigger @Inject constructor(
    @param:ApplicationContext private val context: Context
) : SyncTrigger {
    override suspend fun requestSync() {
        SyncScheduler.enqueueOneShotSync(context)
    }

    /**
     * Unlike requestSync this is not a suspend function, so callers outside a coroutine can invoke
     * it directly.
     */
    override fun requestImmediateSync() {
        SyncScheduler.enqueueImmediateSync(context)
    }

    /**
     * Emits true while any work under the "altalin_manual_sync" unique name is enqueued or
     * running; an empty info list yields false.
     */
    override fun observeImmediateSyncInProgress(): Flow<Boolean> =
        WorkManager.getInstance(context)
            .getWorkInfosForUniqueWorkFlow("altalin_manual_sync")
            .map { infos ->
                infos.any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }
            }
}
