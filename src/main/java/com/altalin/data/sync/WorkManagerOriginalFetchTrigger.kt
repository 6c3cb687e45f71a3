package com.altalin.data.sync

import android.content.Context
import com.altalin.domain.sync.OriginalFetchTrigger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * WorkManager-backed [OriginalFetchTrigger] that enqueues expedited
 * original-fetch work. Fire-and-forget from the caller.
 */
class WorkManagerOriginalFetchTrigger
    /**
     * Injected with the application context, so this trigger keeps no Activity alive and returns
     * without waiting for the fetch.
     */
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
    ) : OriginalFetchTrigger {
        override fun requestFetch() {
            OriginalFetchScheduler.enqueueExpedited(context)
        }
    }
